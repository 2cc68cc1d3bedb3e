// Stand-in for the device's platform around each test: before the app starts, it installs a fresh device keystore
// (as the platform does at boot), clears what the core, tunnel and installer stand-ins recorded and zeroes the app's
// byte counters. Every test runs with it.
package host;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // The sandbox's own copies of these classes, the ones the app's code sees
        sandbox.bootstrappedClass(AndroidKeyStoreProvider.class).getMethod("install").invoke(null);
        sandbox.bootstrappedClass(ShadowRenreNo.class).getMethod("reset").invoke(null);
        sandbox.bootstrappedClass(ShadowVpnServiceBuilder.class).getMethod("reset").invoke(null);
        sandbox.bootstrappedClass(ShadowInstallerSession.class).getMethod("reset").invoke(null);
        sandbox.bootstrappedClass(ShadowUidTraffic.class).getMethod("reset").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
