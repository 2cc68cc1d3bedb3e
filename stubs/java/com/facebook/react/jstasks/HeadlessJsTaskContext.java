package com.facebook.react.jstasks;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for React Native's HeadlessJsTaskContext: the headless JS tasks of one React context.
 * No JS runs here: a task runs until the host finishes it (finishTask, called by a test or the
 * host console) or its timeout passes.
 */
public final class HeadlessJsTaskContext {

    private static final Map<ReactContext, HeadlessJsTaskContext> INSTANCES = new WeakHashMap<>();

    public final Set<HeadlessJsTaskEventListener> listeners = new CopyOnWriteArraySet<>();

    /** The running tasks by id. */
    public final Map<Integer, HeadlessJsTaskConfig> tasks = new ConcurrentHashMap<>();

    private final Map<Integer, Runnable> timeouts = new ConcurrentHashMap<>();

    private final AtomicInteger lastId = new AtomicInteger();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private HeadlessJsTaskContext() {
    }

    /** One registry per context. */
    public static synchronized HeadlessJsTaskContext getInstance(ReactContext context) {
        return INSTANCES.computeIfAbsent(context, key -> new HeadlessJsTaskContext());
    }

    public void addListener(HeadlessJsTaskEventListener listener) {
        listeners.add(listener);
    }

    /** Starts a task on the UI thread, as React Native requires, and returns its id. */
    public int startTask(HeadlessJsTaskConfig config) {
        final int taskId = lastId.incrementAndGet();
        tasks.put(taskId, config);
        for (HeadlessJsTaskEventListener listener : listeners) {
            listener.onHeadlessJsTaskStart(taskId);
        }
        if (config.timeout > 0) {
            Runnable timeout = () -> finishTask(taskId);
            timeouts.put(taskId, timeout);
            handler.postDelayed(timeout, config.timeout);
        }
        return taskId;
    }

    /** The task's JS is done; its listeners hear of it on the UI thread. */
    public void finishTask(int taskId) {
        if (tasks.remove(taskId) == null) {
            return;
        }
        Runnable timeout = timeouts.remove(taskId);
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
        UiThreadUtil.runOnUiThread(() -> {
            for (HeadlessJsTaskEventListener listener : listeners) {
                listener.onHeadlessJsTaskFinish(taskId);
            }
        });
    }
}
