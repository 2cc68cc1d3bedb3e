package com.dalleto.app.vpn;

import android.content.Context;

/**
 * The service's names for VpnUtilKt's event log, error and launch helpers.
 */
final class ServiceLog {
    private ServiceLog() {
    }

    static void event(String line) {
        VpnUtilKt.appendLog(line);
    }

    static void error(String line, Throwable error) {
        VpnUtilKt.logError(line, error);
    }

    static String describe(Exception error) {
        return VpnUtilKt.humanizeError(error);
    }

    static void saveLaunch(Context context, String route, String pool, String options) {
        VpnUtilKt.saveConfig(context, route, pool, options);
    }

    static void reportStart(int token, int result) {
        VpnUtilKt.reportStart(token, result);
    }
}
