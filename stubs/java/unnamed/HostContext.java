package unnamed;

import android.content.Context;

import com.facebook.react.bridge.ReactContext;

/** Stand-in for React Native's ThemedReactContext: the context native views are made with. */
public class HostContext extends ReactContext {

    public HostContext(Context base) {
        super(base);
    }
}
