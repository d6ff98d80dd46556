/*
 * Builds the active-channel media notification for the current track, either in MediaStyle with
 * four action buttons or with a custom RemoteViews layout. buildMediaNotification picks between
 * the two and can copy the content views and content intent from an already built notification.
 * buildMediaBuilder fills the title, the artist/album text, the track/disc subtext, the artwork
 * and the session token. buildAction uses the Icon-based action constructor on API 23 and later.
 */
package com.ralbenex.player;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.widget.RemoteViews;

import com.ralbenex.mp.NeutronMP;
import com.ralbenex.mp.NeutronMPService;

import unnamed.DrawableIds;
import unnamed.LayoutIds;
import unnamed.NotificationCategoryHelper;
import unnamed.ViewIds;
import unnamed.VisibilitySetter;
import unnamed.WidgetUpdater;

/**
 * Builds the foreground media notification and its controls.
 */
public abstract class MediaNotification {

    @SuppressWarnings("deprecation")
    public static Notification.Action buildAction(NeutronMPService service, int iconRes, String action) {
        if (NeutronMP.atLeastApi23())
            return buildActionWithIcon(service, iconRes, action);

        // Below API 23 the int-icon constructor is used. Actions have an empty title on both
        // paths.
        return new Notification.Action.Builder(iconRes, "", service.createPendingIntent(action)).build();
    }

    public static Notification.Action buildActionWithIcon(NeutronMPService service, int iconRes, String action) {
        return new Notification.Action.Builder(
                Icon.createWithResource(service, iconRes),
                "",
                service.createPendingIntent(action)
        ).build();
    }

    public static void setForegroundBehavior(Notification.Builder b) {
        b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }

    public static Notification wrapNotification(NeutronMPService service, Notification n) {
        // Sets public lock-screen visibility and the transport category on an already built
        // notification and returns the same object.
        VisibilitySetter.setVisibility(n, Notification.VISIBILITY_PUBLIC);
        NotificationCategoryHelper.setCategory(n, Notification.CATEGORY_TRANSPORT);
        return n;
    }

    @SuppressWarnings("deprecation")
    public static Notification buildMediaNotification(NeutronMPService service, Notification builtNotification) {

        Notification.Builder b;

        // supportsCustomView always returns true, so the custom path is taken whenever a built
        // notification is passed in; with null, the plain MediaStyle layout is used.
        final boolean customView = supportsCustomView() && builtNotification != null;

        if (customView) {

            b = buildMediaBuilder(service, true);
            // The caller's views replace the ones buildMediaBuilder set, and its content intent
            // overrides the default one set there.
            b.setCustomContentView(builtNotification.contentView);
            b.setCustomBigContentView(builtNotification.bigContentView);
            b.setContentIntent(builtNotification.contentIntent);
        } else {
            b = buildMediaBuilder(service, false);
        }

        if (NeutronMP.atLeastApi31())
            setForegroundBehavior(b);

        return b.build();
    }

    @SuppressWarnings("deprecation")
    public static Notification.Builder buildMediaBuilder(NeutronMPService service, boolean useCustomView) {

        Notification.Builder b;
        // Custom views are used only on API 24 and later, even when requested; earlier versions
        // fall back to MediaStyle with actions.
        boolean customView = NeutronMP.atLeastApi24() && useCustomView;

        b = NotificationHelper.createBuilder(service,false);
        Notification.MediaStyle style;
        if (!customView) {
            // The compact indices refer to actions in the order they are added below: previous,
            // play or stop, and next. The close action at index 3 shows only in the expanded view.
            int[] compactView = new int[]{0, 1, 2};

            style = new Notification.MediaStyle().setShowActionsInCompactView(compactView);
        }
        else {
            style = new Notification.DecoratedMediaCustomViewStyle();
        }

        // The style is linked to a media session only when both the session holder and its token
        // exist.
        if (service.getSessionHolder() != null && service.getSessionHolder().getSessionToken() != null) {
            style.setMediaSession(service.getSessionHolder().getSessionToken());
        }

        if(customView) {
            RemoteViews views = new RemoteViews(service.getPackageName(), LayoutIds.notification_large);

            views.setTextViewText(ViewIds.notification_large__title, service.getTrackLabel());
            views.setTextViewText(ViewIds.notification_large__artist, service.artist);
            views.setTextViewText(ViewIds.notification_large__album, service.album);

            NotificationHelper.bindNotificationIcon(views, service);

            WidgetUpdater.applyClickIntents(views,
                    service,
                    false,
                    service,
                    true,
                    true,
                    true);

            b.setCustomContentView(views);
            b.setCustomBigContentView(views);
        }

        b.setStyle(style)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setPriority(Notification.PRIORITY_MAX)
                .setWhen(0)
                .setSmallIcon(service.getNotificationIcon())
                .setDeleteIntent(service.createPendingIntent("com.ralbenex.mp.ACTION_CLOSE"))
                .setContentIntent(NeutronMP.activityOrServicePendingIntent(service, null, 0));

        b.setContentTitle(service.currentTitle);
        b.setContentText(service.getArtistAlbumLabel());

        // The subtext shows only when both numbers are non-zero; track 3 and disc 1 give 3/1.
        if (service.trackNumber != 0 && service.discNumber != 0) {
            b.setSubText(service.trackNumber + "/" + service.discNumber);
        }

        // Without artwork, the logo drawable is decoded again on every build and used as the large
        // icon.
        if (service.artwork != null) b.setLargeIcon(service.artwork);
        else setDefaultLargeIcon(service, b);

        if (!customView) {
            b.addAction(buildAction(service, DrawableIds.button_prev_ntf_mstyle, "com.ralbenex.mp.ACTION_PLAYER_PREV"));

            // The middle button shows play while paused and stop while playing, so index 1 in the
            // compact view always holds the toggle.
            if (!service.isPlaying()) {
                b.addAction(buildAction(service, DrawableIds.button_play_ntf_mstyle, "com.ralbenex.mp.ACTION_PLAYER_PLAY"));
            }
            else {
                b.addAction(buildAction(service, DrawableIds.button_stop_ntf_mstyle, "com.ralbenex.mp.ACTION_PLAYER_STOP_NF"));
            }

            b.addAction(buildAction(service, DrawableIds.button_next_ntf_mstyle, "com.ralbenex.mp.ACTION_PLAYER_NEXT"));
            b.addAction(buildAction(service, DrawableIds.button_cancel_ntf_mstyle, "com.ralbenex.mp.ACTION_CLOSE"));
        }

        return b;
    }

    public static boolean supportsCustomView() {
        return true;
    }

    public static void setDefaultLargeIcon(NeutronMPService service, Notification.Builder b) {
        Bitmap img = BitmapFactory.decodeResource(service.getResources(), DrawableIds.logo);
        b.setLargeIcon(img);
    }
}
