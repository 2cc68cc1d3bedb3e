package com.facebook.react;

/** Stand-in for React Native's ReactHost (the type only); ReactHostImpl implements it. */
public interface ReactHost {
}
