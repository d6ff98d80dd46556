/*
 * Builds the idle-channel notification the service shows while it runs in the foreground. Title,
 * body, icon and ticker come from NotificationHelper.NotificationContent, and the body is also
 * shown expanded in big-text style. The flags and priority are then adjusted on the built object.
 */
package com.ralbenex.player;

import android.app.Notification;
import android.app.PendingIntent;

import com.ralbenex.mp.NeutronMP;
import com.ralbenex.mp.NeutronMPService;

import unnamed.NotificationPriorityHelper;

/**
 * Builds the foreground-service notification with a big-text style.
 */
public abstract class ForegroundNotification {

    /**
     * Makes the system show the notification at once instead of deferring it. Only called behind
     * NeutronMP.atLeastApi31().
     */
    public static void setForegroundBehavior(Notification.Builder b) {
        b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }

    @SuppressWarnings("deprecation")
    public static Notification buildForegroundNotification(NeutronMPService service) {
        final PendingIntent intent = NeutronMP.activityOrServicePendingIntent(service, null, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationHelper.NotificationContent contentData = new NotificationHelper.NotificationContent(service);

        Notification.Builder b = NotificationHelper.createBuilder(service,true)
                .setContentIntent(intent)
                .setOngoing(service.isForeground)
                .setWhen(0)
                .setContentTitle(contentData.titleText)
                .setContentText(contentData.bodyText)
                .setStyle(new Notification.BigTextStyle().bigText(contentData.bodyText))
                .setSmallIcon(contentData.iconRes)
                .setTicker(contentData.tickerText);

        // setForegroundServiceBehavior exists only from API 31, so the call is kept in its own
        // method behind this check.
        if (NeutronMP.atLeastApi31())
            setForegroundBehavior(b);

        final Notification n = b.build();

        // The flags are set after build(), so they override the builder. The notification cannot
        // be cleared, and FLAG_HIGH_PRIORITY is removed while the priority is raised separately
        // below.
        n.flags = (n.flags | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT) & ~Notification.FLAG_HIGH_PRIORITY;

        NotificationPriorityHelper.setPriority(n, Notification.PRIORITY_MAX);

        return n;
    }
}
