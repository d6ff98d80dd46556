/*
 * Shared notification plumbing: choosing a builder with or without a channel, and creating,
 * renaming and deleting the two channels. It also fills old notifications through
 * setLatestEventInfo by reflection, binds the icon in custom views, and computes the text shown by
 * the simple notifications. Channel work runs only on API 26 and later through the IfNeeded
 * wrappers, and failures there are printed and swallowed. NotificationContent is built fresh from
 * the service state each time a notification is made.
 */
package com.ralbenex.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

import com.ralbenex.mp.NeutronMP;
import com.ralbenex.mp.NeutronMPService;

import java.lang.reflect.Method;
import java.util.Locale;

import unnamed.AppInfo;
import unnamed.DrawableIds;
import unnamed.StringIds;
import unnamed.ViewIds;

/**
 * Notification channel, icon, and simple-content helpers.
 */
@SuppressWarnings("deprecation")
public abstract class NotificationHelper {

    // cached reflective handle to Notification.setLatestEventInfo
    public static Method setLatestEventInfoMethod;

    public static Notification.Builder createBuilder(Context ctx, boolean idleChannel) {
        // Below API 26 the builder gets no channel; otherwise idleChannel picks one of the two
        // fixed channel ids.
        if (NeutronMP.atLeastApi26()) return createChannelBuilder(ctx, idleChannel);
        else return new Notification.Builder(ctx);
    }

    public static Notification.Builder createChannelBuilder(Context ctx, boolean idleChannel) {
        final String channelId = idleChannel ? "com.ralbenex.mp.ntf_idle" : "com.ralbenex.mp.ntf_active";

        return new Notification.Builder(ctx, channelId);
    }

    public static void createChannelIfNeeded(Context ctx,
                                             String channelId,
                                             boolean activeNotificationFlag) {
        if (NeutronMP.atLeastApi26()) createChannel(ctx, channelId, activeNotificationFlag);
    }

    public static void createChannel(Context ctx,
                                     String channelId,
                                     boolean activeNotificationFlag) {
        try {
            final int importance = NotificationManager.IMPORTANCE_LOW;

            final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm == null) return;

            final NotificationChannel channel = nm.getNotificationChannel(channelId);
            // An existing channel returns early, so a changed name or importance here never
            // reaches it; names are updated only through renameChannel.
            if (channel != null) return;

            //Channel doesn't created
            final String channelName = channelName(ctx, channelId, activeNotificationFlag);
            final NotificationChannel newChannel =
                    new NotificationChannel(channelId, channelName, importance);
            // New channels have low importance, no badge, and full visibility on the lock screen.
            newChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            newChannel.setShowBadge(false);
            nm.createNotificationChannel(newChannel);
        }
        catch (Throwable any) {
            any.printStackTrace();
        }
    }

    public static void deleteChannelIfNeeded(Context ctx, String channelId) {
        if (NeutronMP.atLeastApi26()) deleteChannel(ctx, channelId);
    }

    public static void deleteChannel(Context ctx, String channelId) {
        try {

            final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null) nm.deleteNotificationChannel(channelId);
        }
        catch (Throwable any) {
            any.printStackTrace();
        }
    }

    /**
     * activeNotificationFlag picks between NeutronMP's string table and the app's own resources.
     * Any id other than the two known ones is named after the app.
     */
    public static String channelName(Context ctx,
                                     String channelId,
                                     boolean activeNotificationFlag) {
        final String channelName;
        if (channelId.equals("com.ralbenex.mp.ntf_idle")) {
            channelName = activeNotificationFlag
                    ? NeutronMP.getString("LBL__ONGOING_TASK")
                    : ctx.getString(StringIds.label_ongoing_task);
        }
        else if (channelId.equals("com.ralbenex.mp.ntf_active")) {
            channelName = activeNotificationFlag
                    ? NeutronMP.getString("DLG_UI__PNOW_TITLE")
                    : ctx.getString(StringIds.label_working_now);
        }
        else channelName = AppInfo.appName;

        return channelName;
    }

    public static void updateChannelIfNeeded(Context ctx,
                                             String channelId,
                                             boolean activeNotificationFlag) {
        if (NeutronMP.atLeastApi26()) renameChannel(ctx, channelId, activeNotificationFlag);
    }

    public static void renameChannel(Context ctx,
                                     String channelId,
                                     boolean activeNotificationFlag) {
        try {

            final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null) {

                final NotificationChannel nc = nm.getNotificationChannel(channelId);
                if(nc != null) {
                    final String newChannelName = channelName(ctx, channelId, activeNotificationFlag);
                    nc.setName(newChannelName);
                    // Passing an existing channel back to createNotificationChannel updates its
                    // name. A missing channel is not created here.
                    nm.createNotificationChannel(nc);
                }
            }
        }
        catch (Throwable any) {
            any.printStackTrace();
        }
    }

    public static boolean hasLegacyEventInfo(Notification n) {

        // The lookup runs only while the cached Method is null. It scans the notification's own
        // class, not its superclasses, for the first method named setLatestEventInfo in any letter
        // case. If none is found, the field stays null, and every later call scans again and
        // returns false.
        if(NotificationHelper.setLatestEventInfoMethod == null) {
            try {
                final Class<?> c = n.getClass();
                for (Method method : c.getDeclaredMethods()) {
                    if (method.getName().equalsIgnoreCase("setLatestEventInfo")) {
                        NotificationHelper.setLatestEventInfoMethod = method;
                        break;
                    }
                }

            }
            catch (Throwable t) {
                t.printStackTrace();

                t.getMessage();
            }
        }

        return NotificationHelper.setLatestEventInfoMethod != null;
    }

    public static void setLegacyEventInfo(Notification n,
                                          Context ctx,
                                          CharSequence contentTitle,
                                          CharSequence contentText,
                                          PendingIntent pendingIntent) {

        if (!NotificationHelper.hasLegacyEventInfo(n)) return;

        try {

            // The cached Method is invoked with these four arguments; any failure, including a
            // mismatched signature, is printed and ignored.
            NotificationHelper.setLatestEventInfoMethod
                    .invoke(n, ctx, contentTitle, contentText, pendingIntent);
        }
        catch (Throwable t) {
            t.printStackTrace();
            t.getMessage();
        }
    }

    public static void bindNotificationIcon(RemoteViews views, NeutronMPService service) {
        // The icon shows the track artwork when there is any, otherwise the logo. Tapping it sends
        // the same player intent used as the content intent elsewhere.
        if (service.artwork != null) {
            views.setImageViewBitmap(ViewIds.notification__icon, service.artwork);
        }
        else views.setImageViewResource(ViewIds.notification__icon, DrawableIds.logo);

        final PendingIntent playerIntent = NeutronMP.activityOrServicePendingIntent(service, null, 0);
        views.setOnClickPendingIntent(ViewIds.notification__icon, playerIntent);
    }

    /**
     * Holds the icon, ticker, body and title used by the foreground, legacy and player
     * notifications; the constructor reads the service state once.
     */
    public static class NotificationContent {
        public int iconRes;
        public String tickerText;
        public String bodyText;
        public String titleText;

        public NotificationContent(NeutronMPService service) {
            // While the wake timer is active, the timer icon replaces the service's usual
            // notification icon.
            this.iconRes = service.wakeTimerActive ? DrawableIds.icon_timer_wake : service.getNotificationIcon();

            this.tickerText = AppInfo.appName;
            this.bodyText = null;
            this.titleText = AppInfo.serviceName;

            if (service.wakeTimerActive) {
                final int hour = service.wakeHour;
                final int minute = service.wakeMinute;

                final String wakeLabel = NeutronMP.getString("DLG_WAKE__NOTIFICATION_TITLE");

                // Default clock mode pads both fields, so 7 and 5 give label 07:05. Otherwise
                // HourClock supplies an unpadded hour plus an AM or PM suffix chosen by its pm
                // flag.
                if (service.settings.isDefaultClockMode()) {
                    this.bodyText = String.format(Locale.getDefault(), "%s %02d:%02d.", wakeLabel, hour, minute);

                }
                else {
                    final NeutronMP.HourClock clock = new NeutronMP.HourClock(hour, minute);
                    if (!clock.pm) {
                        this.bodyText = String.format(Locale.getDefault(), "%s %d:%02d AM.", wakeLabel, clock.hour, clock.minute);

                    }
                    else {
                        this.bodyText = String.format(Locale.getDefault(), "%s %d:%02d PM.", wakeLabel, clock.hour, clock.minute);
                    }
                }

                // The title changes only when a background task runs and NeutronMP.isLocalized()
                // holds; otherwise it stays AppInfo.serviceName.
                if (service.hasBackgroundTask()) {
                    if (NeutronMP.isLocalized()) {
                        this.titleText = NeutronMP.getString("DLG_STGS__WAKE_TITLE");
                    }
                }
            }
            else {

                if (service.hasBackgroundTask()) {
                    this.bodyText = NeutronMP.getString("BGTaskDesc");
                }

                // With no background task, or with an empty task string, the body falls back to
                // the idle label.
                if (this.bodyText == null || this.bodyText.length() == 0) {
                    this.bodyText = service.getString(StringIds.label_idle);
                }

                if (service.hasBackgroundTask()) {
                    if (NeutronMP.isLocalized()) {
                        this.titleText = NeutronMP.getString("LBL__ONGOING_TASK");
                    }
                }
            }

            // The ticker joins the app name and the body with a colon, so App and Idle give App:
            // Idle.
            if(this.bodyText != null) this.tickerText = this.tickerText + ": " + this.bodyText;
        }
    }
}
