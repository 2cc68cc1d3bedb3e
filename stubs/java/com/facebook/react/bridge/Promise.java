package com.facebook.react.bridge;

/** Stand-in for React Native's Promise: how a bridge method settles its answer to JS. */
public interface Promise {

    void resolve(Object value);

    void reject(String code, String message);
}
