/*
 * Wraps two broadcast calls whose required form depends on the API level, so callers need no
 * version checks.
 */
package com.ralbenex.player;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.ralbenex.mp.NeutronMP;

/**
 * Broadcast helpers that differ between platform levels, for the app's own broadcasts (the USB
 * permission answer of UsbDeviceMonitor).
 */
public final class PlatformCompat {

    private PlatformCompat() {
    }

    /**
     * A broadcast PendingIntent for one of the app's own receivers. The intent is bound to this
     * package, because a mutable PendingIntent (the system adds the answer's extras) must not hold
     * an implicit intent from API 34 on.
     */
    public static PendingIntent getBroadcastIntent(Context context, Intent intent) {
        // This changes the caller's intent object itself, not a copy.
        intent.setPackage(context.getPackageName());
        return NeutronMP.broadcastPendingIntent(context, intent);
    }

    /**
     * Registers a receiver for broadcasts that only this app (or the system for it) sends. From
     * API 33 on such a receiver is registered as not exported, which API 34 requires for
     * non-system actions.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            // Returns the matching sticky broadcast if one exists, otherwise null, as the platform
            // call does.
            return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        // Below API 33 RECEIVER_NOT_EXPORTED isn't defined, so the plain form is used.
        return context.registerReceiver(receiver, filter);
    }
}
