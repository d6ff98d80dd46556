/*
 * Receives media button broadcasts and routes the key event to the running playback service, or
 * starts playback when no service exists. It keeps the previous key action and the long-press
 * state across calls so that repeated long-press downs are dropped. On one manufacturer's devices
 * it turns an up with no down before it into a down while nothing plays. Handled events abort
 * ordered broadcasts so that later receivers do not act on them too.
 */
package com.ralbenex.mp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;

import unnamed.WindowUtils;

public class NeutronMPMediaButtonHandler extends BroadcastReceiver {

    /**
     * Action of the previous event, or -1 before any event.
     */
    public int lastAction = -1;
    public boolean longPressed = false;

    public boolean handleMediaButton(Context context, Intent intent, boolean fromSession) {
        if (intent == null) return false;

        String action = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(action)) return false;

        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (keyEvent == null) return false;

        NeutronMPService service = NeutronMP.currentService();

        int keyAction  = keyEvent.getAction(), keyCode  = keyEvent.getKeyCode();
        int longPress = keyEvent.isLongPress() ? 1 : 0;
        int flags = keyEvent.getFlags();

        String.format("Media Button: a[%d] k[%d] f[%d] lp[%d]", keyAction, keyCode, flags, longPress);

        if (keyAction == KeyEvent.ACTION_DOWN) {
            // While a long press is held, further down events are reported as handled without
            // reaching the service.
            if (longPressed && keyAction == lastAction) return true;
            longPressed = longPress == 1;
        } else {
            longPressed = false;
        }

        boolean cayinFix = false;

        // An up with no down before it, on that manufacturer's device while nothing plays, is
        // treated as a down and is followed by a synthetic up once handled. A lone play-pause up
        // therefore becomes a down and then an up.
        if (keyAction == KeyEvent.ACTION_UP && lastAction != KeyEvent.ACTION_DOWN) {
            if (service == null || !service.isPlaying()) {
                String manufacturer = Build.MANUFACTURER;
                if (manufacturer != null) {
                    cayinFix = manufacturer.contentEquals("Cayin");
                }
            }
        }

        lastAction = keyAction;
        if (cayinFix) keyAction = KeyEvent.ACTION_DOWN;

        // During a call, a hook-button down returns false, so this receiver does not consume it.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            if (keyAction == KeyEvent.ACTION_DOWN) {
                if (NeutronMP.isInCall(context)) {
                    return false;
                }
            }
        }

        // Without a service, only a down of play/pause, hook or play can start playback, and only
        // when WindowUtils allows it and no call is active.
        if (service == null) {
            if (keyAction != KeyEvent.ACTION_DOWN) return false;

            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY: break;
                default: return false;
            }

            if (WindowUtils.isButtonStartAllowed(context)) {
                if (NeutronMP.isInCall(context)) {
                    return false;
                }

                NeutronMPService.sendPlayOrIdle(context, true);

                if (isOrderedBroadcast()) {
                    abortBroadcast();
                }

                return true;
            }

            return false;
        }

        boolean handled = service.handleMediaKey(keyAction, keyCode, longPressed);
        if (handled) {
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }

            if (cayinFix) {
                service.handleMediaKey(KeyEvent.ACTION_UP, keyCode, false);
            }
        }

        return handled;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleMediaButton(context, intent, false);
    }
}
