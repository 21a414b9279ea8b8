/*
 * Lets the user pick a mail app before a caller-supplied intent is sent. setIntent must supply a
 * context and intent before the fragment is shown. onCreateDialog asks the PackageManager which
 * activities handle a mailto SENDTO intent. With none it shows a notice, with one it launches it
 * directly, and with several it lists their labels. launch pins the stored intent to the chosen
 * package and starts it, and shows a toast if no activity accepts it.
 */
package de.syreren.utils;

import de.syreren.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.widget.Toast;

import java.util.List;

public class SelectMailerDialogFragment extends DialogFragment {

    Intent mIntent = null;
    Context mContext = null;
    List<ResolveInfo> activityList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the fragment has no intent or context from setIntent, so it
        // closes without building the dialog.
        if (mContext == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {


        Intent sharingIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "no-reply@mailer.example", null));
        final PackageManager pm = mContext.getPackageManager();

        // This probe intent is only used to find mail apps; the intent actually started is mIntent
        // from setIntent.
        activityList = pm.queryIntentActivities(sharingIntent, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // With no handlers the dialog only shows the no-mail-client message with an OK button.
        if (activityList.size() == 0) {
            // empty list
            builder.setMessage(R.string.no_mail_client_found);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // ok clicked
                }
            });

        } else if (activityList.size() == 1) {
            // only one item
            launch(0);

        } else {
            // Multiple choices
            CharSequence cs[] = new CharSequence[activityList.size()];

            // Labels keep activityList order, so the index "which" handed to the click listener
            // maps straight back to the same ResolveInfo in launch.
            for (int i = 0; i < cs.length; i++) {
                cs[i] = activityList.get(i).loadLabel(pm);
            }

            builder.setTitle(R.string.send_via);
            builder.setItems(cs, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    launch(which);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // cancelled
                }
            });
        }

        return builder.create();
    }

    /**
     * An index outside activityList leaves the intent without a package, so the system resolves
     * it. setPackage alters the caller's own intent object.
     */
    private void launch(final int id) {
        if (mContext != null && mIntent != null) {
            if (id >= 0 && id < activityList.size()) {
                String packageName = activityList.get(id).activityInfo.packageName;
                mIntent.setPackage(packageName);
            }
            try {
                mContext.startActivity(mIntent);
            } catch (ActivityNotFoundException ex) {
                Toast toast = Toast.makeText(mContext, mContext.getString(R.string.no_mail_client_found), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP | Gravity.END, 0, 0);
                toast.show();
            }

        }
    }

    /**
     * Stores the references that onCreate, onCreateDialog and launch depend on. A fragment created
     * without this call dismisses itself in onCreate.
     */
    public void setIntent(final Context c, final Intent i) {
        mIntent = i;
        mContext = c;
    }
}
