/*
 * Widget provider for the small layout with artwork, title, subtitle and a progress bar.
 * buildViews applies texts (which include the icon and progress), then click intents, then
 * colours. Each part is gated by a bit of mode: 1 for title and subtitle, 2 for artwork, 4 for
 * progress and 8 for colours. When bit 1 is off, progress updates switch the subtitle between
 * artist-album and album-artist no more than once every five seconds. That order is kept in static
 * state shared by every instance in the process.
 */
package com.ralbenex.mp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import unnamed.WidgetUpdater;

public class NeutronMPWidgetMini extends AppWidgetProvider {

    /**
     * Time of the last subtitle swap. It starts when the class loads, so the first swap comes more
     * than 5000 ms after that.
     */
    public static long lastUpdateTime = System.currentTimeMillis();
    /**
     * Current subtitle order, where false means artist first. It is static, so every build call
     * shares it.
     */
    public static boolean swapSubtitle = false;

    public static RemoteViews buildViewsSafely(Context context, int mode, boolean fromService) {
        try {
            return buildViews(context, mode, fromService);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Joins artist and album with " - "; a null field shows up as the text "null" through string
     * concatenation.
     */
    public static String formatSubtitle(NeutronMPService service, boolean swap) {
        if (!swap) {
            return service.artist + " - " + service.album;
        } else {
            return service.album + " - " + service.artist;
        }
    }

    public static void applyColors(RemoteViews views, int mode, NeutronMPService service) {
        if (service == null) return;
        if ((mode & 8) != 8) return;

        // Background, text and text-frame colours come straight from the service; colour filters
        // are applied with false, where the large and control widgets pass true.
        views.setInt(R.id.widget__layout_top, "setBackgroundColor",
                            service.backgroundColor);

        views.setTextColor(R.id.widget__text_sub_0, service.accentColor);
        views.setTextColor(R.id.widget__text_title, service.accentColor);

        views.setInt(R.id.widget__text_title_frame, "setBackgroundColor",
                            service.shadowColor);

        views.setInt(R.id.widget__text_sub_0_frame, "setBackgroundColor",
                            service.shadowColor);

        WidgetUpdater.applyColorFilters(views, service, false);
    }

    public static void applyButtons(RemoteViews views, Context context, int mode,
                          boolean fromService, NeutronMPService service) {
        WidgetUpdater.applyClickIntents(views, context, fromService,
                                        service, false, false, false);
    }

    public static void applyTexts(RemoteViews views, Context context,
                           int mode, NeutronMPService service) {
        applyIcon(views, context, mode, service);

        // With bit 1 set, the title and subtitle are written in artist-album order; the
        // alternating order in applyProgress runs only when bit 1 is off.
        if (service != null) {
            applyProgress(views, mode, service);
            if ((mode & 1) == 1) {
                views.setTextViewText(R.id.widget__text_title, service.getTrackLabel());
                views.setTextViewText(R.id.widget__text_sub_0, formatSubtitle(service, false));
            }
        } else {
            // Without a service, the bar shows empty on the same 0 to 10000 scale and both texts
            // show the none string.
            views.setProgressBar(R.id.widget_mini__progress_bar, 10000, 0, false);
            views.setTextViewText(R.id.widget__text_title, context.getString(R.string.none));
            views.setTextViewText(R.id.widget__text_sub_0, context.getString(R.string.none));
        }
    }

    public static void applyIcon(RemoteViews views, Context context,
                          int mode, NeutronMPService service) {
        // Without a service, the logo and default click are always set. With a service, the icon
        // and its click are set only when bit 2 is on; otherwise the layout's icon stays.
        if (service == null) {
            views.setImageViewResource(R.id.widget__icon, R.drawable.logo_100x100);
            PendingIntent piDefault = NeutronMP.activityOrServicePendingIntent(context, null, 0);
            views.setOnClickPendingIntent(R.id.widget__icon, piDefault);
        } else if  ((mode & 2) == 2) {

            // Missing artwork falls back to a logo drawable instead of leaving the image empty.
            if (service != null && service.artwork == null) {
                views.setImageViewResource(R.id.widget__icon, R.drawable.logo);
            } else {
                views.setImageViewBitmap(R.id.widget__icon, service.artwork);
            }

            PendingIntent piDefault = NeutronMP.activityOrServicePendingIntent(context, null, 0);
            views.setOnClickPendingIntent(R.id.widget__icon, piDefault);
        }
    }

    public static void applyProgress(RemoteViews views, int mode, NeutronMPService service) {
        if ((mode & 4) != 4) return;

        // The bar has a fixed maximum of 10000, and the service scales the position to that range.
        views.setProgressBar(R.id.widget_mini__progress_bar,
                        10000, service.scaleProgress(10000f), false);

        views.setViewVisibility(R.id.widget_mini__progress_bar,
                        service.isFlag4Set() ? View.GONE : View.VISIBLE);

        // without the details flag, alternate the subtitle order every five seconds
        if ((mode & 1) == 0) {
            long currentTime = System.currentTimeMillis();
            long diff = currentTime - lastUpdateTime;
            // Swaps only after more than 5000 ms. With updates at 3000 and 6000 ms after the last
            // swap, only the one at 6000 changes the order. Builds before that set no subtitle
            // text at all.
            if (diff > 5_000) {
                swapSubtitle = !swapSubtitle;
                views.setTextViewText(R.id.widget__text_sub_0,
                        formatSubtitle(service, swapSubtitle));
                lastUpdateTime = currentTime;
            }
        }
    }

    /**
     * Each call starts from a fresh RemoteViews, so anything not set here stays as the layout
     * default.
     */
    public static RemoteViews buildViews(Context context, int mode, boolean fromService) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mini);

        NeutronMPService service = NeutronMP.currentService();

        applyTexts(views, context, mode, service);
        applyButtons(views, context, mode, fromService, service);
        applyColors(views, mode, service);

        return views;
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager,
                                          int appWidgetId,
                                          Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager,
                appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        NeutronMPService service = NeutronMP.currentService();
        if (service != null) {
            // Flag 3 is the number this provider clears when it is disabled.
            service.sendDelayedFlag(3, false);
        }

        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        NeutronMPService service = NeutronMP.currentService();
        if (service != null) {
            service.sendDelayedFlag(3, true);
        } else {
            // With no service, it is started via sendPlayOrIdle(context, false) instead of being
            // flagged.
            NeutronMPService.sendPlayOrIdle(context, false);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            // Mode 15 requests every part, including artwork and progress.
            RemoteViews views = buildViewsSafely(context, 15, false);

            if (views != null) {
                appWidgetManager.updateAppWidget(appWidgetIds, views);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
