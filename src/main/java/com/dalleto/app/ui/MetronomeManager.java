/*
 * Exposes RingGaugeView to React Native as a native view named DalletoMetronome, one instance per
 * use from createViewInstance; its only prop, "data", is a string handed to applyState, and errors
 * from that call are logged instead of being thrown back into React.
 */
package com.dalleto.app.ui;

import android.util.Log;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import kotlin.Unit;

import unnamed.Failure;
import unnamed.ResultUtils;
import unnamed.RingGaugeView;

public final class MetronomeManager extends SimpleViewManager<RingGaugeView> {

    public static final String NAME = "DalletoMetronome";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public RingGaugeView createViewInstance(ThemedReactContext reactContext) {
        return new RingGaugeView(reactContext);
    }

    @ReactProp(name = "data")
    public final void setData(RingGaugeView view, String data) {
        Object result;
        // A null prop, as when it is unset, leaves the view's current state untouched.
        if (data == null) {
            return;
        }
        try {
            view.applyState(data);
            result = Unit.INSTANCE;
        } catch (Throwable th) {
            result = new Failure(th);
        }
        Throwable failure = ResultUtils.exceptionOrNull(result);
        if (failure != null) {
            // Only the exception's class name is logged, never its message.
            Log.w(NAME, "data: " + failure.getClass().getSimpleName());
        }
    }
}
