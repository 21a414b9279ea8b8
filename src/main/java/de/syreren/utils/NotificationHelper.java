/*
 * Posts one notification per call, on a channel named after its Type, and each gets a fresh id
 * from a process-wide counter. Tapping it opens NodeActivity through a PendingIntent whose extras
 * carry containerId -1 and, when a real action is given, that action's type name and params.
 */
package de.syreren.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import de.syreren.Action;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.enums.AFDefaultAction;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Zeigt Benachrichtigungen (Nachrichten im Hintergrund, Push-Nachrichten). Ein Tippen öffnet die
 * NodeActivity, die eine mitgegebene Action über die Extras actionType/actionParams ausführt.
 */
public class NotificationHelper {

    public enum Type {
        MESSAGE, PUSH
    }

    /**
     * Atomic, so concurrent calls get distinct ids. The id is used both as the notification id and
     * as the PendingIntent request code. With FLAG_UPDATE_CURRENT, a shared request code would
     * overwrite the extras of earlier notifications, so the distinct codes keep each action with
     * its own notification.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private NotificationHelper() {}

    public static void showNotification(Context ctx, String title, String message, Type type) {
        showNotification(ctx, title, message, type, null);
    }

    /**
     * @param action wird beim Tippen ausgeführt; null oder noAction öffnet nur die App
     */
    public static void showNotification(Context ctx, String title, String message, Type type, Action action) {
        // Jeder Typ hat seinen eigenen Kanal (ab API 26 nötig)
        String channelId = type.name().toLowerCase(Locale.ENGLISH);
        // The channel id is the lowercased enum name, "message" or "push"; Locale.ENGLISH keeps it
        // the same on every device locale. The channel is created on each call before the first
        // notify, since posting on API 26+ needs an existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = ctx.getString(type == Type.PUSH ? R.string.notification_channel_push : R.string.notification_channel_message);
            manager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }

        int id = nextId.getAndIncrement();

        Intent intent = new Intent(ctx, NodeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // no IntentContainer: NodeActivity must not take one of another screen (slot 0)
        intent.putExtra("containerId", -1);
        // Without these extras, NodeActivity is only opened.
        if (action != null && action.getType() != AFDefaultAction.noAction) {
            intent.putExtra("actionType", action.getType().name());
            intent.putExtra("actionParams", action.getParams());
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from API 23 on; below that only FLAG_UPDATE_CURRENT is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, id, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // setAutoCancel removes the notification when it is tapped.
        NotificationManagerCompat.from(ctx).notify(id, builder.build());
    }
}
