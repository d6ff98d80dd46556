/*
 * Home-screen widget provider for the large layout. buildViews fills one RemoteViews from the
 * current playback service in three steps: state, then click intents plus the loop and shuffle
 * buttons, then colours. It falls back to defaults when no service is running. buildViewsSafely
 * turns any failure into null, so onUpdate skips that update instead of throwing. Enabling or
 * disabling the provider toggles flag 5 on the service, or starts the service when none is
 * running.
 */
package com.ralbenex.mp;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import unnamed.WidgetUpdater;

public class NeutronMPWidgetMaxi extends AppWidgetProvider {

    /**
     * Returns null instead of throwing, and callers skip the update on null.
     */
    public static RemoteViews buildViewsSafely(Context context, int mode, boolean fromService) {
        try {
            return buildViews(context, mode, fromService);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * mode is a bit set passed through to the apply steps; here bit 8 enables service colours.
     * onUpdate passes 15, which sets bits 1, 2, 4 and 8.
     */
    public static RemoteViews buildViews(Context context, int mode, boolean fromService) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_maxi);

        NeutronMPService service = NeutronMP.currentService();

        applyState(views, context, mode, service);
        applyButtons(views, context, mode, fromService, service);
        applyColors(views, mode, service);

        return views;
    }

    public static void applyColors(
            RemoteViews views, int mode,
            NeutronMPService service) {
        if (service == null) return;
        // Colours apply only when a service exists and bit 8 of mode is set; otherwise the layout
        // keeps its own colours.
        if ((mode & 8) != 8) return;
        WidgetUpdater.applyColors(views, service);
        WidgetUpdater.applyColorFilters(views, service, true);
    }

    public static void applyButtons(RemoteViews views, Context context, int mode,
                          boolean fromService, NeutronMPService service) {
        WidgetUpdater.applyClickIntents(views, context, fromService,
                                        service, false, false, false);
        NeutronMPWidgetMiniCtrl.applyModeButtons(context, views, service);
    }

    public static void applyState(RemoteViews views, Context context,
                           int mode, NeutronMPService service) {
        if (service != null) {
            WidgetUpdater.applyState(views, context, mode, service);
        } else {
            WidgetUpdater.applyDefaults(views, context);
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
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        NeutronMPService service = NeutronMP.currentService();
        if (service != null) {
            // Flag 5 is the number this provider uses; the display, mini and control providers use
            // 4, 3 and 2.
            service.sendDelayedFlag(5, false);
        }
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        NeutronMPService service = NeutronMP.currentService();
        if (service != null) {
            service.sendDelayedFlag(5, true);
        } else {
            // With no service there is nothing to flag, so the service is started with
            // sendPlayOrIdle(context, false), where the media button path passes true.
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
            // Mode 15 redraws every part, and the same RemoteViews is applied to all ids.
            RemoteViews views = buildViewsSafely(context, 15, false);

            if (views != null) {
                appWidgetManager.updateAppWidget(appWidgetIds, views);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
