package com.facebook.react;

/** Stand-in for React Native's ReactApplication: the Application that owns the React host. */
public interface ReactApplication {

    ReactHost getReactHost();
}
