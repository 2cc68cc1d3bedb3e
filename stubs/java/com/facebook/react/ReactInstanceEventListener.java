package com.facebook.react;

import com.facebook.react.bridge.ReactContext;

/** Stand-in for React Native's ReactInstanceEventListener: told on the UI thread when React is up. */
public interface ReactInstanceEventListener {

    void onReactContextInitialized(ReactContext context);
}
