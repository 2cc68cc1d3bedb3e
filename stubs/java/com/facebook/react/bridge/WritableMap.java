package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/** Stand-in for React Native's WritableMap: data handed to JS, here a plain ordered map. */
public class WritableMap extends LinkedHashMap<String, Object> {

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }
}
