/*
 * Checks under Robolectric that launching the main activity starts the app's React host. The host
 * must register exactly the expected native modules and view manager, and its current activity
 * must be the one just launched.
 */
package com.dalleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.runtime.ReactHostImpl;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import host.HostRunner;

@RunWith(HostRunner.class)
public class AppStartTest {
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    @Test
    public void activityStartsTheReactHostWithTheAppPackages() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper lets the start-up work posted by setup run before the React
        // context is read.
        shadowOf(Looper.getMainLooper()).idle();
        final ReactApplicationContext context = (ReactApplicationContext) ((ReactHostImpl) app.getReactHost()).getCurrentReactContext();
        // Comparing sets makes the check exact, so one extra or missing module name fails it.
        assertEquals(new HashSet<>(Arrays.asList("DalletoKeys", "DalletoUpdate", "DalletoVpn")),
                context.nativeModules.keySet());
        assertEquals(new HashSet<>(Arrays.asList("DalletoMetronome")), context.viewManagers.keySet());
        // assertSame requires the very same activity instance, not just an equal one.
        assertSame(activity, context.getCurrentActivity());
    }
}
