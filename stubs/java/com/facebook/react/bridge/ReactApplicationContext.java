package com.facebook.react.bridge;

import android.content.Context;

import com.facebook.react.uimanager.SimpleViewManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for React Native's ReactApplicationContext: the application-wide ReactContext. It also
 * keeps, by name, the native modules and view managers the React host built with it.
 */
public class ReactApplicationContext extends ReactContext {

    public final Map<String, ReactContextBaseJavaModule> nativeModules = new LinkedHashMap<>();

    public final Map<String, SimpleViewManager<?>> viewManagers = new LinkedHashMap<>();

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
