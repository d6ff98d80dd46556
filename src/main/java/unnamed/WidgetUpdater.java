/*
 * Fills RemoteViews for the widgets and custom notifications from fields of a running
 * NeutronMPService, or with placeholders when there is none. Every button action goes through one
 * pending-intent factory. That factory uses the service's own intents when the service is the
 * caller and otherwise builds them from the context. The colour and track methods read service
 * fields directly and need a non-null service; only the click binding and the placeholder method
 * work without one. Callers choose what to refresh through the mode bits, and views whose bit is
 * unset are not touched.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.ralbenex.mp.NeutronMP;
import com.ralbenex.mp.NeutronMPService;

/**
 * Fills the player controls and the track views that the home-screen widgets and the custom
 * notification layouts share.
 *
 * Mode bits, as the widget providers pass them: 1 track texts, 2 cover, 4 progress, 8 colours;
 * 15 is a full update.
 */
public abstract class WidgetUpdater {

    /**
     * Binds the transport buttons to the service actions. play and stop share one slot: while the
     * service plays only stop shows, otherwise only play (no service counts as not playing).
     *
     * @param fromService  the running service asks for the views, so its own intents are used;
     *                     otherwise they are made from the context and start the service if needed
     * @param notification the views go into a notification: stop uses the _NF actions, which also
     *                     take the service out of the foreground
     * @param withClose    the layout has the close button (notification_large__button_cancel)
     * @param withStopFull the layout has the full-stop button
     */
    public static void applyClickIntents(RemoteViews views, Context context, boolean fromService,
                                         NeutronMPService service, boolean notification,
                                         boolean withClose, boolean withStopFull) {
        // Each transport button is bound on every call, whatever the playing state, so a button
        // that is hidden now already carries its intent when a later refresh shows it.
        views.setOnClickPendingIntent(ViewIds.widget__button_prev,
                actionIntent(context, fromService, service, "com.ralbenex.mp.ACTION_PLAYER_PREV"));
        views.setOnClickPendingIntent(ViewIds.widget__button_next,
                actionIntent(context, fromService, service, "com.ralbenex.mp.ACTION_PLAYER_NEXT"));
        views.setOnClickPendingIntent(ViewIds.widget__button_play,
                actionIntent(context, fromService, service, "com.ralbenex.mp.ACTION_PLAYER_PLAY"));
        views.setOnClickPendingIntent(ViewIds.widget__button_stop,
                actionIntent(context, fromService, service, notification
                        ? "com.ralbenex.mp.ACTION_PLAYER_STOP_NF" : "com.ralbenex.mp.ACTION_PLAYER_STOP"));

        // Visibility is set explicitly both ways: a call while playing sets play GONE and stop
        // VISIBLE, and the next call after playback ends reverses both.
        final boolean playing = service != null && service.isPlaying();
        views.setViewVisibility(ViewIds.widget__button_play, playing ? View.GONE : View.VISIBLE);
        views.setViewVisibility(ViewIds.widget__button_stop, playing ? View.VISIBLE : View.GONE);

        if (withClose) {
            views.setOnClickPendingIntent(ViewIds.notification_large__button_cancel,
                    actionIntent(context, fromService, service, "com.ralbenex.mp.ACTION_CLOSE"));
        }

        if (withStopFull) {
            views.setOnClickPendingIntent(ViewIds.widget__button_stop_full,
                    actionIntent(context, fromService, service, notification
                            ? "com.ralbenex.mp.ACTION_STOP_FULL_NF" : "com.ralbenex.mp.ACTION_STOP_FULL"));
        }
    }

    /**
     * Returns the service's own intent only when fromService is true and a service exists;
     * fromService with a null service still falls back to the context path. That path passes
     * FLAG_UPDATE_CURRENT, so an existing pending intent for the same action keeps its identity
     * but takes the new extras.
     */
    public static PendingIntent actionIntent(Context context, boolean fromService,
                                             NeutronMPService service, String action) {
        if (fromService && service != null) return service.createPendingIntent(action);
        return NeutronMP.servicePendingIntent(context, action, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Tints the transport buttons with the accent colour, and the loop and shuffle buttons too
     * when the layout has them.
     */
    public static void applyColorFilters(RemoteViews views, NeutronMPService service, boolean modeButtons) {
        // The service's fields are read directly, so a null service throws NullPointerException
        // here.
        final int color = service.accentColor;

        views.setInt(ViewIds.widget__button_prev, "setColorFilter", color);
        views.setInt(ViewIds.widget__button_play, "setColorFilter", color);
        views.setInt(ViewIds.widget__button_stop, "setColorFilter", color);
        views.setInt(ViewIds.widget__button_next, "setColorFilter", color);

        if (modeButtons) {
            views.setInt(ViewIds.widget__button_pbmode, "setColorFilter", color);
            views.setInt(ViewIds.widget__button_shuffle, "setColorFilter", color);
        }
    }

    /**
     * Colours of the large layouts (maxi, maxi display), as NeutronMPWidgetMini colours its own.
     */
    public static void applyColors(RemoteViews views, NeutronMPService service) {
        // The top layout and the metadata strip take backgroundColor and shadowColor, and all four
        // large texts take the accent colour; the service must not be null.
        views.setInt(ViewIds.widget__layout_top, "setBackgroundColor", service.backgroundColor);
        views.setInt(ViewIds.widget__large_metadata_layout, "setBackgroundColor", service.shadowColor);

        views.setTextColor(ViewIds.widget__large_title, service.accentColor);
        views.setTextColor(ViewIds.widget__large_artist, service.accentColor);
        views.setTextColor(ViewIds.widget__large_album, service.accentColor);
        views.setTextColor(ViewIds.widget__large_progress_time, service.accentColor);
    }

    /**
     * Track state of the large layouts, by mode bit: 2 cover, 1 texts, 4 progress.
     */
    public static void applyState(RemoteViews views, Context context, int mode, NeutronMPService service) {
        // Each bit is tested on its own. Mode 15 sets cover, texts and progress, while mode 5
        // (1|4) sets texts and progress and leaves the cover view as it was.
        if ((mode & 2) == 2) {
            if (service.artwork != null) {
                views.setImageViewBitmap(ViewIds.widget__icon, service.artwork);
            } else {
                // With no artwork the cover falls back to DrawableIds.logo, not the logo_100x100
                // that applyDefaults uses.
                views.setImageViewResource(ViewIds.widget__icon, DrawableIds.logo);
            }
            // A null action with flags 0 gives an intent that opens the player activity, so
            // tapping the cover brings up the player.
            views.setOnClickPendingIntent(ViewIds.widget__icon,
                    NeutronMP.activityOrServicePendingIntent(context, null, 0));
        }

        if ((mode & 1) == 1) {
            views.setTextViewText(ViewIds.widget__large_title, service.getTrackLabel());
            views.setTextViewText(ViewIds.widget__large_artist, service.artist);
            views.setTextViewText(ViewIds.widget__large_album, service.album);
        }

        if ((mode & 4) == 4) {
            // The bar's maximum and the scale passed to scaleProgress are both 10000, so the
            // filled fraction is whatever fraction scaleProgress computes at that scale.
            views.setProgressBar(ViewIds.widget__large_progress_bar, 10000, service.scaleProgress(10000f), false);
            // While isFlag4Set is true the bar is hidden, but the time text below it is still
            // updated.
            views.setViewVisibility(ViewIds.widget__large_progress_bar,
                    service.isFlag4Set() ? View.GONE : View.VISIBLE);
            views.setTextViewText(ViewIds.widget__large_progress_time, service.progressTimeText);
        }
    }

    /**
     * What the large layouts show without a service: the logo, which opens the player, and "None".
     */
    public static void applyDefaults(RemoteViews views, Context context) {
        views.setImageViewResource(ViewIds.widget__icon, DrawableIds.logo_100x100);
        views.setOnClickPendingIntent(ViewIds.widget__icon,
                NeutronMP.activityOrServicePendingIntent(context, null, 0));

        final String none = context.getString(StringIds.none);
        views.setTextViewText(ViewIds.widget__large_title, none);
        views.setTextViewText(ViewIds.widget__large_artist, none);
        views.setTextViewText(ViewIds.widget__large_album, none);

        // Zero progress on the same 10000 scale that applyState uses.
        views.setProgressBar(ViewIds.widget__large_progress_bar, 10000, 0, false);
        views.setTextViewText(ViewIds.widget__large_progress_time, context.getString(StringIds.time_zero_pl));
    }
}
