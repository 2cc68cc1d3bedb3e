package com.facebook.react.bridge;

import java.util.Map;

/** Stand-in for React Native's ReactContextBaseJavaModule: the base of a native module. */
public abstract class ReactContextBaseJavaModule {

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }

    /** The name JS knows the module by. */
    public abstract String getName();

    /** Values handed to JS once, when the module is set up; null for none. */
    public Map<String, Object> getConstants() {
        return null;
    }
}
