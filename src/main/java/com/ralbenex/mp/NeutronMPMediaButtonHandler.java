package com.ralbenex.mp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;

import unnamed.WindowUtils;

public class NeutronMPMediaButtonHandler extends BroadcastReceiver {

    public int lastAction = -1;
    public boolean longPressed = false;

    public boolean handleMediaButton(Context context, Intent intent, boolean fromReceiver) {
        if (intent == null) return false;

        String action = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(action)) return false;

        KeyEvent ke = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (ke == null) return false;

        NeutronMPService service = NeutronMP.currentService();

        int a  = ke.getAction(), k  = ke.getKeyCode();
        int lp = ke.isLongPress() ? 1 : 0;
        int f = ke.getFlags();

        String s = "Media Button: a[%d] k[%d] f[%d] lp[%d]";
        String.format(s, a, k, f, lp);

        if (a == KeyEvent.ACTION_DOWN) {
            if (longPressed && a == lastAction) return true;
            longPressed = lp == 1;
        } else {
            longPressed = false;
        }

        boolean cayinFix = false;

        if (a == KeyEvent.ACTION_UP && lastAction != KeyEvent.ACTION_DOWN) {
            if (service == null || !service.isPlaying()) {
                String m = Build.MANUFACTURER;
                if (m != null) {
                    cayinFix = m.contentEquals("Cayin");
                }
            }
        }

        lastAction = a;
        if (cayinFix) a = KeyEvent.ACTION_DOWN;

        if (k == KeyEvent.KEYCODE_HEADSETHOOK) {
            if (a == KeyEvent.ACTION_DOWN) {
                if (NeutronMP.isInCall(context)) {
                    return false;
                }
            }
        }

        if (service == null) {
            if (a != KeyEvent.ACTION_DOWN) return false;

            switch (k) {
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

        boolean handled = service.handleMediaKey(a, k, longPressed);
        if (handled) {
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }

            if (cayinFix) {
                service.handleMediaKey(KeyEvent.ACTION_UP, k, false);
            }
        }

        return handled;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleMediaButton(context, intent, false);
    }
}
