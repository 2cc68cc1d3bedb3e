/*
 * Runs each start's task in the app's React host and stops itself once none of its tasks is left;
 * unlike React Native's service, it takes no wake lock while tasks run.
 */
package com.facebook.react;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.jstasks.HeadlessJsTaskContext;
import com.facebook.react.jstasks.HeadlessJsTaskEventListener;
import com.facebook.react.runtime.ReactHostImpl;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.ReactStartTask;
import unnamed.ScheduledRunner;

/**
 * Stand-in for React Native's HeadlessJsTaskService: each start runs the task getTaskConfig names
 * in the app's React host, starting React first when it is not up; the service stops itself when
 * none of its tasks is left.
 */
public abstract class HeadlessJsTaskService extends Service implements HeadlessJsTaskEventListener {

    private final Set<Integer> activeTasks = new CopyOnWriteArraySet<>();

    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HeadlessJsTaskConfig config = getTaskConfig(intent);
        if (config == null) {
            return START_NOT_STICKY;
        }
        startTask(config);
        return START_REDELIVER_INTENT;
    }

    private ReactHostImpl host() {
        return (ReactHostImpl) ((ReactApplication) getApplication()).getReactHost();
    }

    private void startTask(HeadlessJsTaskConfig config) {
        final ReactHostImpl host = host();
        ReactContext context = host.getCurrentReactContext();
        if (context != null) {
            invokeStartTask(context, config);
            return;
        }
        host.reactInstanceEventListeners.add(new ReactInstanceEventListener() {
            @Override
            public void onReactContextInitialized(ReactContext created) {
                host.reactInstanceEventListeners.remove(this);
                invokeStartTask(created, config);
            }
        });
        ScheduledRunner.submit(new ReactStartTask(host, 0), host.bgExecutor);
    }

    private void invokeStartTask(ReactContext context, HeadlessJsTaskConfig config) {
        final HeadlessJsTaskContext registry = HeadlessJsTaskContext.getInstance(context);
        registry.addListener(this);
        UiThreadUtil.runOnUiThread(() -> activeTasks.add(registry.startTask(config)));
    }

    @Override
    public void onHeadlessJsTaskStart(int taskId) {
    }

    @Override
    public void onHeadlessJsTaskFinish(int taskId) {
        activeTasks.remove(taskId);
        if (activeTasks.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ReactContext context = host().getCurrentReactContext();
        if (context != null) {
            HeadlessJsTaskContext.getInstance(context).listeners.remove(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
