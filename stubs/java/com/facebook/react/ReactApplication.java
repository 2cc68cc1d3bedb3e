package com.facebook.react;

import unnamed.LazyHolder;

/** Stand-in for React Native's ReactApplication: the Application that owns the React host. */
public interface ReactApplication {

    LazyHolder getReactHost();
}
