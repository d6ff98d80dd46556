/*
 * Builds a plain ongoing notification with the old Notification constructor, using the same
 * NotificationContent as the other builders.
 */
package com.ralbenex.player;

import android.app.Notification;
import android.app.PendingIntent;

import com.ralbenex.mp.NeutronMP;
import com.ralbenex.mp.NeutronMPService;

/**
 * Minimal notification filled in through the legacy setLatestEventInfo.
 */
@SuppressWarnings("deprecation")
public abstract class LegacyNotification {

    public static Notification buildLegacyNotification(NeutronMPService service) {
        final PendingIntent intent = NeutronMP.activityOrServicePendingIntent(service, null, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationHelper.NotificationContent contentData = new NotificationHelper.NotificationContent(service);

        final Notification n = new Notification(contentData.iconRes, contentData.tickerText, 0);
        // If setLatestEventInfo cannot be found by reflection, this does nothing and the
        // notification keeps only its icon and ticker.
        NotificationHelper.setLegacyEventInfo(n, service, contentData.titleText, contentData.bodyText, intent);

        // These flags keep the user from clearing or swiping it away.
        n.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        return n;
    }
}
