/*
 * Forwards broadcast commands to the running playback service. An RPC_CALL intent carries a
 * command string, which becomes the action of a new intent that keeps all the original extras and
 * is dispatched. Other actions are ignored, and so is everything when no service is running.
 */
package com.ralbenex.mp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NeutronMPRpc extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        if (action == null) return;
        if (!action.startsWith("com.ralbenex.mp.action.")) return;

        String.format("Rpc: %s", action);

        NeutronMPService service = NeutronMP.currentService();
        if (service == null) return;

        switch (action) {
            case "com.ralbenex.mp.action.RPC_CALL":
                String cmd = intent.getStringExtra("command");
                if (cmd != null) service.dispatchIntent(new Intent(cmd).putExtras(intent));
                break;
        }
    }
}
