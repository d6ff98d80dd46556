/*
 * Builds the RemoteViews of a home-screen widget from the running service's fields and pushes them
 * to the widget host. buildViews fills the texts, progress and icon, then the colours, and a bit
 * of mode gates each part; with no service it shows placeholder texts and the logo. onEnabled and
 * onDisabled tell the service whether this widget kind is in use, and onUpdate rebuilds everything
 * with mode 15.
 */
package com.ralbenex.mp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

/**
 * The 4x1 display widget: cover, title, artist, album, progress bar and time; no buttons, a tap
 * on the cover opens the player. Widget kind 1 for the service (sendDelayedFlag / isWidgetEnabled).
 */
public class NeutronMPWidgetMiniDisplay extends AppWidgetProvider {

    /**
     * Null means building failed; onUpdate then leaves the widget's current views untouched.
     */
    public static RemoteViews buildViewsSafely(Context context, int mode) {
        try {
            return buildViews(context, mode);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * The mode bits are 1 texts, 2 icon, 4 progress and 8 colours; 15 sets all of them, while a
     * smaller mask fills only those parts of a fresh RemoteViews.
     */
    public static RemoteViews buildViews(Context context, int mode) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_mini_display);

        // Null while no service instance runs; the apply steps below handle that case.
        NeutronMPService service = NeutronMP.currentService();

        applyTexts(views, context, mode, service);
        applyColors(views, mode, service);

        return views;
    }

    public static void applyColors(RemoteViews views, int mode, NeutronMPService service) {
        // Without a service or without bit 8 the layout keeps its own colours.
        if (service == null) return;
        if ((mode & 8) != 8) return;

        views.setInt(R.id.widget__layout_top, "setBackgroundColor", service.backgroundColor);

        views.setTextColor(R.id.widget__text_title, service.accentColor);
        views.setTextColor(R.id.widget__text_sub_0, service.accentColor);
        views.setTextColor(R.id.widget__text_sub_1, service.accentColor);
        views.setTextColor(R.id.widget_mini_dspl__progress_time, service.accentColor);

        views.setInt(R.id.widget_mini_dspl__info_frame, "setBackgroundColor", service.shadowColor);
    }

    public static void applyTexts(RemoteViews views, Context context,
                                  int mode, NeutronMPService service) {
        // The icon is handled first; without a service it is set whatever the mode.
        applyIcon(views, context, mode, service);

        if (service != null) {
            // Progress depends on bit 4 only, so it can change without the texts.
            applyProgress(views, mode, service);
            if ((mode & 1) == 1) {
                views.setTextViewText(R.id.widget__text_title, service.getTrackLabel());
                views.setTextViewText(R.id.widget__text_sub_0, service.artist);
                views.setTextViewText(R.id.widget__text_sub_1, service.album);
            }
        } else {
            views.setProgressBar(R.id.widget_mini_dspl__progress_bar, 10000, 0, false);
            views.setTextViewText(R.id.widget_mini_dspl__progress_time, context.getString(R.string.time_zero_pl));
            views.setTextViewText(R.id.widget__text_title, context.getString(R.string.none));
            views.setTextViewText(R.id.widget__text_sub_0, context.getString(R.string.none));
            views.setTextViewText(R.id.widget__text_sub_1, context.getString(R.string.none));
        }
    }

    public static void applyIcon(RemoteViews views, Context context,
                                 int mode, NeutronMPService service) {
        // No service: the small logo is shown, and the tap intent below is still attached.
        if (service == null) {
            views.setImageViewResource(R.id.widget__icon, R.drawable.logo_100x100);
        } else if ((mode & 2) == 2) {
            if (service.artwork == null) {
                views.setImageViewResource(R.id.widget__icon, R.drawable.logo);
            } else {
                views.setImageViewBitmap(R.id.widget__icon, service.artwork);
            }
        } else {
            // Bit 2 unset: the icon and its tap intent stay as they were.
            return;
        }

        // The same tap intent, with no extra intent and code 0, is set whenever the icon is.
        PendingIntent piDefault = NeutronMP.activityOrServicePendingIntent(context, null, 0);
        views.setOnClickPendingIntent(R.id.widget__icon, piDefault);
    }

    public static void applyProgress(RemoteViews views, int mode, NeutronMPService service) {
        if ((mode & 4) != 4) return;

        // The bar runs from 0 to 10000, and the service is asked for its progress on that same
        // scale.
        views.setProgressBar(R.id.widget_mini_dspl__progress_bar,
                10000, service.scaleProgress(10000f), false);

        // The bar is hidden while the service's flag 4 is set; the time text is still written.
        views.setViewVisibility(R.id.widget_mini_dspl__progress_bar,
                service.isFlag4Set() ? View.GONE : View.VISIBLE);

        views.setTextViewText(R.id.widget_mini_dspl__progress_time, service.progressTimeText);
    }

    @Override
    public void onDisabled(Context context) {
        NeutronMPService service = NeutronMP.currentService();
        if (service != null) {
            // Runs when the last widget of this kind is removed and tells a running service that
            // widget kind 1 is off.
            service.sendDelayedFlag(1, false);
        }
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        NeutronMPService service = NeutronMP.currentService();
        if (service != null) {
            service.sendDelayedFlag(1, true);
        } else {
            // The flag can only reach a running service; here sendPlayOrIdle(context, false) is
            // called instead.
            NeutronMPService.sendPlayOrIdle(context, false);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            // 15 is 1|2|4|8, every part of the widget.
            RemoteViews views = buildViewsSafely(context, 15);

            if (views != null) {
                appWidgetManager.updateAppWidget(appWidgetIds, views);
            }
        } catch (Throwable t) {
            // Errors are only printed, so the update broadcast never crashes the process.
            t.printStackTrace();
        }
    }
}
