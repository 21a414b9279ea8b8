/*
 * Builds and sends an email for the view that fired the event. An optional JSON parameter supplies
 * recipient lists, subject and body. The callback view builds the mail, and Mail.sendMail sends it
 * with the event's context. Only FormView and LayeredView callbacks produce a mail, and only
 * LayeredView receives the parsed fields.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.utils.Mail;
import de.syreren.utils.context.EventContext;
import de.syreren.views.FormView;
import de.syreren.views.LayeredView;

import org.json.JSONException;
import org.json.JSONObject;

public class SendFormMailAction implements Action {

    public static void init()
    {
        AFEventHandling.registerAction(AFDefaultAction.sendFormMail, new SendFormMailAction());
    }

    public void perform(EventContext context) throws ActivityNotFoundException {
        String[] to = null;
        String[] cc = null;
        String[] bcc = null;
        String subject = null;
        String body = null;

        String parameter = context.getParameter();

        // Only a parameter starting with a brace is parsed. Any other parameter, or one that fails
        // to parse as an object, leaves every field null.
        if (parameter != null && parameter.startsWith("{"))
        {
            try {
                JSONObject jo = new JSONObject(parameter);

                if (jo.has("to"))
                {
                    // Splitting on commas does not trim, so "a,b" gives two entries while "a, b"
                    // gives "a" and " b" with a leading space.
                    to = jo.getString("to").split(",");
                }
                if (jo.has("cc"))
                {
                    cc = jo.getString("cc").split(",");
                }
                if (jo.has("bcc"))
                {
                    bcc = jo.getString("bcc").split(",");
                }
                if (jo.has("subject"))
                {
                    subject = jo.getString("subject");
                }
                if (jo.has("body"))
                {
                    body = jo.getString("body");
                }

            } catch (JSONException e) { /* Ok. Not JSON parameter */ }
        }

        NodeTaskHandler callback = context.getCallback();

        if (callback instanceof FormView) {
            FormView form = (FormView) callback;

            // A FormView builds its mail on its own, so any recipients, subject or body parsed
            // above are ignored for it.
            Mail.sendMail(context.getCtx(), form.getMail());
        } else if (callback instanceof LayeredView){
            LayeredView form = (LayeredView) callback;

            Mail.sendMail(context.getCtx(), form.getMail(to, cc, bcc, subject, body));
        }
    }
}
