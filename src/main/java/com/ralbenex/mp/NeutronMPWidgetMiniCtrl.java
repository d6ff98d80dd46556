/*
 * Widget provider for the compact control layout, which gets only click intents and colours and no
 * texts. applyModeButtons is shared with the large widget. It wires the loop and shuffle buttons
 * to pending intents that send the service the opposite of the current value, so each tap toggles
 * that mode. With no service, both buttons show the off icons and ask to turn the mode on.
 */
package com.ralbenex.mp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import unnamed.WidgetUpdater;

public class NeutronMPWidgetMiniCtrl extends AppWidgetProvider {

    public static RemoteViews buildViewsSafely(Context context, int mode, boolean fromService) {
        try {
            return buildViews(context, mode, fromService);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    public static RemoteViews buildViews(Context context, int mode, boolean fromService) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mini_ctrl);

        NeutronMPService service = NeutronMP.currentService();

        applyButtons(views, context, mode, fromService, service);
        applyColors(views, mode, service);

        return views;
    }

    public static void applyColors(RemoteViews views, int mode, NeutronMPService service) {
        if (service == null) return;
        if ((mode & 8) != 8) return;

        views.setInt(R.id.widget__layout_top, "setBackgroundColor", service.backgroundColor);
        // Only the background and colour filters are set; with no service, or with bit 8 off, the
        // layout colours stay.
        WidgetUpdater.applyColorFilters(views, service, true);
    }

    public static void applyButtons(RemoteViews views, Context context, int mode,
                          boolean fromService, NeutronMPService service) {
        // The last argument is true here, while the other widget providers pass false.
        WidgetUpdater.applyClickIntents(views, context, fromService,
                                        service, false, false, true);
        applyModeButtons(context, views, service);
    }

    /**
     * Loop and shuffle are read once, so both intents reflect the state at build time. The "v"
     * extra is the value to set, not the current one: with loop on, the loop button sends v=false.
     */
    public static void applyModeButtons(Context context, RemoteViews views, NeutronMPService service) {
        boolean shuffle = false, loop = false;

        if (service != null) {
            loop = service.loop;
            shuffle = service.shuffle;
        }

        Intent loopIntent = new Intent(context, NeutronMPService.class);
        loopIntent.setAction("com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP");
        loopIntent.putExtra("v", !loop);

        // FLAG_UPDATE_CURRENT makes an existing matching pending intent take the new "v" extra,
        // because intents that differ only in extras match the same pending intent.
        PendingIntent loopPendingIntent = NeutronMP.serviceOrForegroundPendingIntent(
                context, loopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // If no pending intent comes back, this call sets neither the click nor the icon, and the
        // layout's own stay.
        if (loopPendingIntent != null) {
            views.setOnClickPendingIntent(R.id.widget__button_pbmode, loopPendingIntent);
            views.setImageViewResource(R.id.widget__button_pbmode,
                    service != null ? service.getLoopIcon() : R.drawable.button_flat_loop_off);
        }

        Intent shuffleIntent = new Intent(context, NeutronMPService.class);
        shuffleIntent.setAction("com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE");
        shuffleIntent.putExtra("v", !shuffle);

        PendingIntent shufflePendingIntent = NeutronMP.serviceOrForegroundPendingIntent(context,
                shuffleIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        if (shufflePendingIntent != null) {
            views.setOnClickPendingIntent(R.id.widget__button_shuffle, shufflePendingIntent);
            views.setImageViewResource(R.id.widget__button_shuffle,
                    service != null ? service.getShuffleIcon() : R.drawable.button_flat_shuffle_off);
        }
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
    public void onDisabled(Context context) {
        NeutronMPService service = NeutronMP.currentService();
        if (service != null) {
            // Flag 2 is the number this provider clears when it is disabled.
            service.sendDelayedFlag(2, false);
        }
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        NeutronMPService service = NeutronMP.currentService();
        if (service != null) {
            service.sendDelayedFlag(2, true);
        } else {
            // With no service, it is started via sendPlayOrIdle(context, false) instead of being
            // flagged.
            NeutronMPService.sendPlayOrIdle(context, false);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            // Mode 15 includes bit 8, so the service colours are applied whenever a service
            // exists.
            RemoteViews views = buildViewsSafely(context, 15, false);

            if (views != null) {
                appWidgetManager.updateAppWidget(appWidgetIds, views);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
