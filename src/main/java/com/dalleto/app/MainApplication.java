/*
 * Builds the React host lazily from three module-provider packages. From onCreate, it chains a
 * process-wide uncaught-exception handler. That handler first writes the crash as one JSON object
 * and then passes the same thread and error to the handler that was installed before it.
 */
package com.dalleto.app;

import android.app.Application;
import android.util.Log;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.runtime.ReactHostImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.json.JSONObject;

import unnamed.ModuleProvider;

/**
 * The app's Application: it owns the React host, made on first use from the app's packages, and
 * keeps the last crash in files/last-crash.json for DalletoVpn.nativeCrash.
 */
public final class MainApplication extends Application implements ReactApplication {

    /**
     * Kotlin's default lazy is synchronized, so the host and its package list are built once, on
     * the first getReactHost call, not when the Application is constructed.
     */
    public final Lazy reactHost = LazyKt.lazy(() -> new ReactHostImpl(this, getPackages()));

    public List<ReactPackage> getPackages() {
        // The three providers differ only by their int argument, and every call returns a new
        // list.
        return Arrays.asList(new ModuleProvider(0), new ModuleProvider(1), new ModuleProvider(2));
    }

    @Override
    public ReactHost getReactHost() {
        return (ReactHost) reactHost.getValue();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The current handler is captured before it is replaced, so crashes still reach it after
        // the file is written.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // The file is written first because the earlier handler may end the process.
            writeCrash(thread, error);
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }

    private void writeCrash(Thread thread, Throwable error) {
        // Without append mode, each crash overwrites the previous file. Any failure, including
        // while building the JSON, is swallowed so the chained handler still runs.
        try (OutputStream out = new FileOutputStream(new File(getFilesDir(), "last-crash.json"))) {
            final JSONObject crash = new JSONObject()
                    .put("time", System.currentTimeMillis())
                    .put("thread", thread.getName())
                    .put("error", error.getClass().getName())
                    .put("message", error.getMessage())
                    .put("stack", Log.getStackTraceString(error));
            out.write(crash.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
        }
    }
}
