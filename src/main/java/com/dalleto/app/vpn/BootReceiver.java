/*
 * After boot, restarts the VPN when four things hold: the sealed "options" string written by
 * VpnUtilKt.saveConfig opens, it parses with startOnBoot set, VPN consent is already granted, and
 * a route is stored.
 */
package com.dalleto.app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;

import java.util.Objects;

import unnamed.ConfigParser;
import unnamed.Failure;
import unnamed.SealKeyProvider;

public final class BootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!Objects.equals(intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("dalleto.vpn", Context.MODE_PRIVATE);
        String encrypted = prefs.getString("options", null);
        if (encrypted == null) {
            return;
        }
        Object opened;
        try {
            opened = SealKeyProvider.INSTANCE.open(encrypted);
        } catch (Throwable e) {
            opened = new Failure(e);
        }
        // Any throwable from open becomes a Failure and then null, so a value that cannot be
        // opened makes boot do nothing.
        String decrypted = (String) (!(opened instanceof Failure) ? opened : null);
        if (decrypted != null) {
            // The conditions short-circuit in order, so consent and the route are checked only
            // when startOnBoot is true.
            if (ConfigParser.parse(decrypted).startOnBoot
                    && VpnService.prepare(context) == null
                    && VpnUtilKt.hasRouteConfig(context)) {
                VpnUtilKt.startVpn(context);
            }
        }
    }
}
