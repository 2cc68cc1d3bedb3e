/*
 * Headless JS service whose task receives two booleans, networkChanged and trouble, read from the
 * intent that started it. Each start also posts a DelayedStop for its start id to the main thread,
 * to run after the task timeout plus a margin.
 */
package com.dalleto.app.vpn;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import unnamed.DelayedStop;
import unnamed.TaskCompanion;

public final class DalletoBackgroundTask extends HeadlessJsTaskService {

    public static final String TASK = "DalletoBackground";

    public static final String NETWORK_CHANGED = "networkChanged";

    public static final String TROUBLE = "trouble";

    /**
     * Five minutes, 300 000 ms; the delayed stop waits this plus 30 000 ms, 330 000 ms in total.
     */
    public static final long TIMEOUT_MS = 5 * 60 * 1000L;

    public static final TaskCompanion Companion = new TaskCompanion();

    @Override
    public HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        WritableMap data = Arguments.createMap();
        // A null intent gives false for both flags.
        data.putBoolean(NETWORK_CHANGED, intent != null && intent.getBooleanExtra(NETWORK_CHANGED, false));
        data.putBoolean(TROUBLE, intent != null && intent.getBooleanExtra(TROUBLE, false));
        return new HeadlessJsTaskConfig(data);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new DelayedStop(startId, 2, this), TIMEOUT_MS + 30000L);
        return result;
    }

    private static final void stopSelfById(DalletoBackgroundTask task, int startId) {
        task.stopSelf(startId);
    }

    /**
     * stopSelf(startId) stops the service only when startId is the most recent start, so a stale
     * id from an earlier start leaves a newer run alive.
     */
    public static void stopSelfNow(DalletoBackgroundTask task, int startId) {
        stopSelfById(task, startId);
    }
}
