package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

/** Stand-in for React Native's UiThreadUtil. */
public final class UiThreadUtil {

    private UiThreadUtil() {
    }

    /** Always posts, also from the main thread, as React Native does. */
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
