/*
 * Runs after this app's package is replaced and restarts the VPN service only when three things
 * hold: resumeAfterUpdate was set in dalleto.update before the update, VPN consent is still
 * granted, and a route is stored.
 */
package com.dalleto.app.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.util.Log;

import com.dalleto.app.vpn.VpnUtilKt;

import java.util.Objects;


/**
 * После установки обновления возвращает туннель, если перед ней был поставлен
 * флаг возврата.
 */
public final class UpdateReplacedReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!Objects.equals(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) return;

        SharedPreferences prefs = context.getSharedPreferences("dalleto.update", Context.MODE_PRIVATE);
        boolean wasRunning = prefs.getBoolean("resumeAfterUpdate", false);
        // Флаг одноразовый: снимаем его сразу.
        prefs.edit().remove("resumeAfterUpdate").apply();
        if (!wasRunning) return;

        // VpnService.prepare returns a non-null intent when consent is missing; a receiver cannot
        // show that dialog, so it gives up silently.
        if (VpnService.prepare(context) != null) {
            return;
        }
        if (!VpnUtilKt.hasRouteConfig(context)) return;

        Log.i("DalletoUpdate", "update: installed, bringing the tunnel back");
        VpnUtilKt.startVpn(context);
    }
}
