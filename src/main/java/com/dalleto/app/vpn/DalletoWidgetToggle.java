/*
 * Receiver behind the widget's toggle: it stops a running VPN, starts it when consent is granted
 * and a route is stored, and otherwise opens MainActivity in a new task.
 */
package com.dalleto.app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.dalleto.app.MainActivity;

/**
 * Переключает туннель из виджета.
 */
public final class DalletoWidgetToggle extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Either null argument throws here through getClass.
        context.getClass();
        intent.getClass();
        if (VpnUtilKt.isRunning()) {
            VpnUtilKt.stopVpn(context);
            return;
        }
        // Нет согласия или настроек — туннель не поднять, открываем приложение.
        if (VpnService.prepare(context) != null || !VpnUtilKt.hasRouteConfig(context)) {
            context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        VpnUtilKt.startVpn(context);
    }
}
