/*
 * Builds the simple idle-channel player notification from NotificationContent, without big-text
 * style, and produces it through the deprecated getNotification().
 */
package com.ralbenex.player;

import android.app.Notification;
import android.app.PendingIntent;

import com.ralbenex.mp.NeutronMP;
import com.ralbenex.mp.NeutronMPService;

/**
 * Builds a basic player notification through the deprecated getNotification().
 */
public abstract class PlayerNotification {

    @SuppressWarnings("deprecation")
    public static Notification buildNotification(NeutronMPService service) {

        final PendingIntent playerIntent = NeutronMP.activityOrServicePendingIntent(service, null, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationHelper.NotificationContent contentData = new NotificationHelper.NotificationContent(service);

        // Ongoing follows service.isForeground, but the flags set below make the notification
        // non-clearable either way.
        final Notification n = NotificationHelper.createBuilder(service,true)
                .setContentIntent(playerIntent)
                .setOngoing(service.isForeground)
                .setWhen(0)
                .setContentTitle(contentData.titleText)
                .setContentText(contentData.bodyText)
                .setSmallIcon(contentData.iconRes)
                .setTicker(contentData.tickerText)
                .getNotification();

        // Unlike the foreground variant, this adds FLAG_HIGH_PRIORITY rather than removing it.
        n.flags |= Notification.FLAG_HIGH_PRIORITY | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        return n;
    }
}
