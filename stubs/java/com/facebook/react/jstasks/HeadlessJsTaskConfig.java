package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

/**
 * Stand-in for React Native's HeadlessJsTaskConfig. The app builds it with its data only: the task
 * key "DalletoBackground" and the 300000 ms timeout (DalletoBackgroundTask.TASK, TIMEOUT_MS) are
 * folded in.
 */
public final class HeadlessJsTaskConfig {

    public final String taskKey = "DalletoBackground";

    public final WritableMap data;

    public final long timeout = 300000L;

    public HeadlessJsTaskConfig(WritableMap data) {
        this.data = data;
    }
}
