/*
 * Builds one React context with the app's native modules and view managers and tells listeners on
 * the UI thread; unlike React Native, whose start and reload return a task and load the JS bundle,
 * here start builds everything on the calling thread and returns nothing.
 */
package com.facebook.react.runtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.uimanager.SimpleViewManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;

/**
 * Stand-in for React Native's ReactHostImpl. start() makes a ReactApplicationContext and builds the
 * native modules and view managers of the app's packages with it; no JS runs.
 */
public final class ReactHostImpl implements ReactHost {

    /** Told once per start, on the UI thread; a listener may remove itself while being told. */
    public final List<ReactInstanceEventListener> reactInstanceEventListeners = new CopyOnWriteArrayList<>();

    /** One background thread, which ends when idle. */
    public final ThreadPoolExecutor bgExecutor = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, "react-host");
                thread.setDaemon(true);
                return thread;
            });

    private final Context application;

    private final List<ReactPackage> packages;

    private ReactApplicationContext context;

    private WeakReference<Activity> activity = new WeakReference<>(null);

    public ReactHostImpl(Context application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
        bgExecutor.allowCoreThreadTimeOut(true);
    }

    /** The current React context, or null before start. */
    public synchronized ReactContext getCurrentReactContext() {
        return context;
    }

    public void start() {
        final ReactApplicationContext created;
        synchronized (this) {
            if (context != null) {
                return;
            }
            created = new ReactApplicationContext(application);
            created.onHostResume(activity.get());
            for (ReactPackage factory : packages) {
                for (Object module : factory.createNativeModules(created)) {
                    created.nativeModules.put(((ReactContextBaseJavaModule) module).getName(),
                            (ReactContextBaseJavaModule) module);
                }
                for (Object manager : factory.createViewManagers(created)) {
                    created.viewManagers.put(((SimpleViewManager<?>) manager).getName(),
                            (SimpleViewManager<?>) manager);
                }
            }
            context = created;
        }
        UiThreadUtil.runOnUiThread(() -> {
            for (ReactInstanceEventListener listener : reactInstanceEventListeners) {
                listener.onReactContextInitialized(created);
            }
        });
    }

    /** Drops the context and its modules and starts again, as a JS reload does. */
    public void reload(String reason) {
        synchronized (this) {
            context = null;
        }
        start();
    }

    public synchronized void onHostResume(Activity resumed) {
        activity = new WeakReference<>(resumed);
        if (context != null) {
            context.onHostResume(resumed);
        }
    }

    public synchronized void onHostDestroy(Activity destroyed) {
        if (activity.get() == destroyed) {
            onHostResume(null);
        }
    }

    public void onActivityResult(Activity from, int requestCode, int resultCode, Intent data) {
        ReactContext current = getCurrentReactContext();
        if (current != null) {
            current.onActivityResult(from, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        ReactContext current = getCurrentReactContext();
        if (current != null) {
            current.onNewIntent(intent);
        }
    }
}
