package com.facebook.react.uimanager;

import android.view.View;

import java.lang.reflect.Method;

import unnamed.HostContext;
import unnamed.ViewProp;

/**
 * Stand-in for React Native's SimpleViewManager: makes the views of one native component and
 * sets their props through the methods marked with @ViewProp.
 */
public abstract class SimpleViewManager<T extends View> {

    public abstract String getName();

    protected abstract T createViewInstance(HostContext reactContext);

    public T createView(HostContext reactContext) {
        return createViewInstance(reactContext);
    }

    /** Sets one prop as React does when JS renders the component; an unknown prop is ignored. */
    public void updateProperty(T view, String name, Object value) {
        for (Method method : getClass().getMethods()) {
            ViewProp prop = method.getAnnotation(ViewProp.class);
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
