package com.facebook.react.uimanager;

import android.view.View;

import java.lang.reflect.Method;

import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * Stand-in for React Native's SimpleViewManager: makes the views of one native component and
 * sets their props through the methods marked with @ReactProp.
 */
public abstract class SimpleViewManager<T extends View> {

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }

    /** Sets one prop as React does when JS renders the component; an unknown prop is ignored. */
    public void updateProperty(T view, String name, Object value) {
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop != null && prop.name().equals(name)) {
                try {
                    method.invoke(this, view, value);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("prop " + name, e);
                }
                return;
            }
        }
    }
}
