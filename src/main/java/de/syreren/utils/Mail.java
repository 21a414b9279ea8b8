package de.syreren.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

/**
 * Mail draft (recipients, subject, body and optional attachments) that is handed to a mail app.
 */
public class Mail {

    private String[] to;
    private String[] cc;
    private String[] bcc;
    private String subject;
    private String body;
    private ArrayList<Uri> attachments;

    /**
     * Recipients are comma separated lists; null or empty strings mean no recipients of that kind.
     */
    public Mail(String to, String cc, String bcc, String subject, String body, ArrayList<Uri> attachments) {
        this(split(to), split(cc), split(bcc), subject, body, attachments);
    }

    public Mail(String[] to, String[] cc, String[] bcc, String subject, String body, ArrayList<Uri> attachments) {
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.subject = subject;
        this.body = body;
        this.attachments = attachments;
    }

    private static String[] split(String addresses) {
        return addresses == null || addresses.isEmpty() ? null : addresses.split(",");
    }

    /**
     * Builds the intent for the draft and lets the user pick the mail app in a
     * SelectMailerDialogFragment. Without attachments a mailto: intent is used, otherwise SEND
     * with one or SEND_MULTIPLE with several attachments. context must be a FragmentActivity.
     */
    public static void sendMail(Context context, Mail mail) {
        Intent intent;
        if (mail.attachments == null || mail.attachments.isEmpty()) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
        } else if (mail.attachments.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_STREAM, mail.attachments.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("message/rfc822");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mail.attachments);
        }
        // Attachments are FileProvider or MediaStore URIs the mail app must be allowed to read.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_EMAIL, mail.to);
        intent.putExtra(Intent.EXTRA_CC, mail.cc);
        intent.putExtra(Intent.EXTRA_BCC, mail.bcc);
        intent.putExtra(Intent.EXTRA_SUBJECT, mail.subject);
        intent.putExtra(Intent.EXTRA_TEXT, mail.body);

        SelectMailerDialogFragment dialog = new SelectMailerDialogFragment();
        dialog.setIntent(context, intent);
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "selectMailer");
    }
}
