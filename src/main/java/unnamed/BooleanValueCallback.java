/*
 * Bridges a WebView ValueCallback to a React Native Callback, passing the received value through.
 */
package unnamed;

import android.webkit.ValueCallback;

import com.facebook.react.bridge.Callback;

public final class BooleanValueCallback implements ValueCallback {
    public final Callback callback;

    @Override
    public final void onReceiveValue(final Object o) {
        // A non-Boolean value throws ClassCastException here; null passes through as null.
        this.callback.invoke((Boolean) o);
    }

    public BooleanValueCallback(final Callback callback) {
        this.callback = callback;
    }
}
