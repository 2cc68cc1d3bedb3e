package com.facebook.react;

import com.facebook.react.ReactHost;

/** Stand-in for React Native's ReactApplication: the Application that owns the React host. */
public interface ReactApplication {

    ReactHost getReactHost();
}
