package com.facebook.react.bridge;

/** Stand-in for React Native's Callback: a JS function handed to native code. */
public interface Callback {

    void invoke(Object... args);
}
