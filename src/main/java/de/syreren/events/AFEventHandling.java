package de.syreren.events;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import de.syreren.AFNode;
import de.syreren.BaseActivity;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.actions.Action;
import de.syreren.events.actions.ShowMessageAction;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.utils.ReplaceHelper;
import de.syreren.utils.context.EventContext;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * helper class which handles actions defined in event tags
 *
 */
public class AFEventHandling {
    /**
     * Shared by every caller and keyed by action type; registering the same type again replaces
     * the earlier Action, and types never registered are silently ignored by handleAction.
     */
    private static final Map<AFDefaultAction, Action> actions = new HashMap<AFDefaultAction, Action>();
    /**
     * Each pattern needs a trailing semicolon and stops lazily at the first one, so
     * "package=a.b;action=X;" yields "a.b" here; a value without a closing ";" is not found.
     */
    private static final Pattern packagePattern = Pattern.compile("package=(.*?);");
    private static final Pattern actionPattern = Pattern.compile("action=(.*?);");
    private static final Pattern categoryPattern = Pattern.compile("category=(.*?);");
    private static final Pattern componentPattern = Pattern.compile("component=(.*?);");
    private static final Pattern schemePattern = Pattern.compile("scheme=(.*?);");

    /**
     * register an action which will be called by its type
     * @param name the type of the action
     * @param action the action implementation
     */
    public static synchronized void registerAction(AFDefaultAction name, Action action) {
        actions.put(name, action);
    }

    /**
     * Method to process URLs with the scheme 'af://', 'tel:', 'mailto:' or 'intent://'.
     *
     * @param ctx        the current activity
     * @param callback   object which needs the action
     * @param parentNode node the link belongs to
     * @param url        the link to handle
     * @return true if the link was handled (has the af:// scheme, etc)
     */
    public static boolean handleLink(BaseActivity ctx, NodeTaskHandler callback, AFNode parentNode, String url) {
        if (url.startsWith("af://")) {
            try {
                if (ctx instanceof NodeActivity) {
                    ((NodeActivity) ctx).restartInactivityTimer();
                }
                String[] parameters = url.substring(5).split("/", 2);

                String s = (parameters.length == 2) ? parameters[1] : "";
                // Filter suffix _=<number(s)>
                if (s.matches(".*_=[0-9]+")) {
                    // Drops the "_" and the character before it, so "x=1&_=123" (index of "_" is
                    // 4) becomes substring(0, 3) = "x=1".
                    s = s.substring(0, Math.max(0, s.lastIndexOf("_")-1));
                }
                // Protects literal plus signs, since URLDecoder would otherwise turn "+" into a
                // space.
                s = s.replace("+", "%2B");
                String param = URLDecoder.decode(s, "UTF-8");

                // An unknown action name throws IllegalArgumentException, which the catch below
                // only prints; the link still counts as handled.
                AFDefaultAction action = AFDefaultAction.valueOf(parameters[0]);
                EventContext context = new EventContext(action, param, ctx, callback, parentNode, null);
                handleAction(context);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        } else if (url.startsWith("tel:")) {
            // Unlike mailto, the number is passed on without URL decoding.
            EventContext context = new EventContext(AFDefaultAction.call, url.substring("tel:".length()), ctx, callback, parentNode, null);
            handleAction(context);
            return true;
        } else if (url.startsWith("mailto:")) {
            try {
                // Decoding failures are swallowed, so a malformed mailto link is reported as
                // handled without running any action.
                EventContext context = new EventContext(AFDefaultAction.mailTo, URLDecoder.decode(url.substring("mailto:".length()), "UTF-8"), ctx, callback, parentNode, null);
                handleAction(context);
            } catch (UnsupportedEncodingException e) {
            } catch (IllegalArgumentException e) {
            }
            return true;
        } else if (url.startsWith("intent://") && ctx != null) {
            String s = url.substring("intent://".length());
            String action = null;
            String scheme = null;
            String uriString = null;

            if (s.contains("#Intent;")) {

                int intentIndex = s.indexOf("#Intent;");
                // if value is > 0 then a main scheme exists
                if (intentIndex > 0) {
                    uriString = s.substring(0, intentIndex);
                }
                s = s.substring("#Intent;".length() + intentIndex);
            }

            Matcher matcher = actionPattern.matcher(s);
            if (matcher.find()) {
                action = matcher.group(1);
            }

            matcher = schemePattern.matcher(s);
            if (matcher.find()) {
                scheme = matcher.group(1);
            }

            Uri uri;
            // Concatenate scheme only with uri if an uri exists (see above)
            if (uriString != null) {
                uri = Uri.parse(scheme + "://" + uriString);
            } else {
                uri = (scheme != null) ? Uri.parse(scheme) : null;
            }

            Intent intent = new Intent(action, uri);

            matcher = packagePattern.matcher(s);
            if (matcher.find()) {
                intent.setPackage(matcher.group(1));
            }

            // Only the first category= entry is matched, so an intent carries at most one
            // category.
            matcher = categoryPattern.matcher(s);
            if (matcher.find()) {
                intent.addCategory(matcher.group(1));
            }

            matcher = componentPattern.matcher(s);
            if (matcher.find()) {
                intent.setComponent(ComponentName.unflattenFromString(matcher.group(1)));
            }

            // An empty resolution list passes this check; startActivity may then throw
            // ActivityNotFoundException, which the catch below turns into a message.
            if (!resolvesToExportedActivitiesOnly(ctx, intent)) {
                ShowMessageAction.showMessage(ctx, null, ctx.getString(R.string.actionNotPossible));
                return true;
            }

            try {
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ShowMessageAction.showMessage(ctx, null, ctx.getString(R.string.actionNotPossible));
            }
            return true;
        }
        return false;
    }

    private static boolean resolvesToExportedActivitiesOnly(Context ctx, Intent intent) {
        // Flags 0 query all activities matching the intent; any entry without activityInfo or not
        // exported rejects the whole intent.
        List<ResolveInfo> infos = ctx.getPackageManager().queryIntentActivities(intent, 0);
        if (infos != null) {
            for (ResolveInfo info : infos) {
                if (info.activityInfo == null || !info.activityInfo.exported) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * handling the action of an event context
     *
     * @param context of action
     */
    public static void handleAction(EventContext context) {
        Context ctx = context.getCtx();
        if (ctx instanceof NodeActivity) {
            ((NodeActivity) ctx).restartInactivityTimer();
        }

        String parameter = context.getParameter();
        if (parameter != null) {
            // Placeholders are resolved here, right before dispatch, so every caller (links and
            // event actions alike) gets the same substitution.
            context.setParameter(ReplaceHelper.replaceInString(
                    context.getCtx(),
                    parameter,
                    true,
                    context.getCallback()
            ));
        }

        AFDefaultAction action = context.getAction();
        if (action != null && actions.containsKey(action)) {

            try {
                Action a = actions.get(action);
                // Only ActivityNotFoundException is converted into a user message; any other
                // exception from the action propagates to the caller.
                a.perform(context);
            } catch (ActivityNotFoundException e) {
                ShowMessageAction.showMessage(ctx, null, ctx.getString(R.string.actionNotPossible));
            }
        }
    }
}
