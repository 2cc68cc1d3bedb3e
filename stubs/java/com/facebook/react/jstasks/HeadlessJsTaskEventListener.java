package com.facebook.react.jstasks;

/** Stand-in for React Native's HeadlessJsTaskEventListener. */
public interface HeadlessJsTaskEventListener {

    void onHeadlessJsTaskStart(int taskId);

    void onHeadlessJsTaskFinish(int taskId);
}
