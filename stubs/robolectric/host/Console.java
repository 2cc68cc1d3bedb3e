// The host console (README, "Start"): stands in for the device and the JS app around the Java side. It boots the app
// under Robolectric, takes the modules from the app's own packages through the stand-in React host and runs a file of
// calls (`Module.method [json args]`, or a device step starting with `!`), printing how each promise settled.
// Not a test: `mvn -q test -Dtest=Console -Dcalls=FILE` runs it; surefire's default names leave it out.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dalleto.app.MainActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.runtime.ReactHostImpl;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(HostRunner.class)
public class Console {
    private static final long SETTLE_MS = 15000L;
    private static final Map<String, Integer> INSTALLER_ANSWERS = Map.of("success", PackageInstaller.STATUS_SUCCESS,
            "failure", PackageInstaller.STATUS_FAILURE, "aborted", PackageInstaller.STATUS_FAILURE_ABORTED,
            "confirm", PackageInstaller.STATUS_PENDING_USER_ACTION);

    /** React Native calls module methods on its own thread. */
    private final ExecutorService modulesThread = Executors.newSingleThreadExecutor();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> lastStart = new HashMap<>();
    private final List<Call> calls = new ArrayList<>();
    private Application app;
    private Activity activity;
    private ReactApplicationContext react;
    private Boolean consent;
    private Network network;
    private NetworkCapabilities capabilities;
    /** The network callbacks that have been told of the current network. */
    private final Set<ConnectivityManager.NetworkCallback> told = Collections.newSetFromMap(new IdentityHashMap<>());
    private int startId;
    private int networkId = 100;
    private int logged;

    @Test
    public void run() throws Exception {
        final String file = System.getProperty("calls");
        if (file == null) {
            return;
        }
        app = RuntimeEnvironment.getApplication();
        print("app " + app.getClass().getName() + " created");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pass(10L);
        react = (ReactApplicationContext) ((ReactHostImpl) ((ReactApplication) app).getReactHost()).getCurrentReactContext();
        print("activity " + activity.getClass().getSimpleName() + " resumed; modules " + react.nativeModules.keySet()
                + ", views " + react.viewManagers.keySet());
        for (String line : Files.readAllLines(Paths.get(file))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            print("> " + line);
            final String[] parts = line.split("\\s+", 2);
            final String rest = parts.length > 1 ? parts[1] : "";
            try {
                if (line.startsWith("!")) {
                    device(parts[0], rest);
                } else {
                    call(parts[0], rest);
                }
            } catch (Exception e) {
                print("  failed: " + e);
            }
        }
        for (Call call : calls) {
            if (call.outcome == null) {
                print("< " + call.name + " still pending");
            }
        }
        modulesThread.shutdownNow();
    }

    private void device(final String command, final String arg) throws Exception {
        switch (command) {
            case "!wait":
                pass(Long.parseLong(arg));
                break;
            case "!broadcast":
                quietly(() -> {
                    app.sendBroadcast(new Intent(arg).setPackage(app.getPackageName()));
                    return true;
                });
                pass(10L);
                break;
            case "!consent":
                consent = arg.equals("yes");
                if (consent) {
                    ShadowVpnService.setPrepareResult(null);
                }
                pass(10L);
                break;
            case "!network":
                report(arg);
                pass(10L);
                break;
            case "!installer":
                final Integer status = INSTALLER_ANSWERS.get(arg);
                if (status == null) {
                    print("  unknown answer");
                } else if (!quietly(() -> ShadowInstallerSession.answer(status))) {
                    print("  nothing committed");
                }
                pass(10L);
                break;
            case "!traffic":
                final String[] bytes = arg.split("\\s+");
                ShadowUidTraffic.add(Long.parseLong(bytes[0]), Long.parseLong(bytes[1]));
                break;
            case "!user":
                final String[] field = arg.split("\\s+", 2);
                final Field target = HostUser.class.getField(field[0]);
                final String value = field.length < 2 || field[1].equals("null") ? null : field[1];
                target.set(null, target.getType() == boolean.class ? (Object) Boolean.valueOf(value) : value);
                break;
            default:
                print("  unknown command");
        }
    }

    /** Robolectric prints each broadcast's matching receivers; the console leaves that out. */
    private static boolean quietly(final Callable<Boolean> sending) throws Exception {
        final PrintStream err = System.err;
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        try {
            return sending.call();
        } finally {
            System.setErr(err);
        }
    }

    private void call(final String name, final String json) throws Exception {
        final int dot = name.indexOf('.');
        final ReactContextBaseJavaModule module = dot < 0 ? null : react.nativeModules.get(name.substring(0, dot));
        Method method = null;
        // Among methods of one name, the last annotated one found wins; React Native refuses a
        // module with two methods of one name.
        for (Method candidate : module == null ? new Method[0] : module.getClass().getMethods()) {
            if (candidate.getName().equals(name.substring(dot + 1)) && candidate.isAnnotationPresent(ReactMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            print("  no such module method");
            return;
        }
        final JSONArray args = json.isEmpty() ? new JSONArray() : new JSONArray(json);
        final Call call = new Call(name);
        final Class<?>[] types = method.getParameterTypes();
        final Object[] values = new Object[types.length];
        // React Native takes a Promise only as the last parameter; here it may stand anywhere, and
        // j moves through the JSON array only for the other parameters, so (String, Promise) with
        // ["a"] gets "a" and the Call.
        for (int i = 0, j = 0; i < types.length; i++) {
            values[i] = types[i] == Promise.class ? call : value(types[i], args.opt(j++));
        }
        calls.add(call);
        final Method target = method;
        modulesThread.submit(() -> {
            try {
                target.invoke(module, values);
            } catch (InvocationTargetException e) {
                call.settle("threw " + e.getCause());
            } catch (ReflectiveOperationException | RuntimeException e) {
                call.settle("could not be called: " + e);
            }
        });
        for (long waited = 0L; call.outcome == null && waited < SETTLE_MS; waited += 10L) {
            pass(10L);
        }
        pass(10L);
        if (call.outcome == null) {
            print("  pending");
        }
    }

    private static Object value(final Class<?> type, final Object json) {
        if (json == null || json == JSONObject.NULL) {
            // Missing or null arguments become 0.0, false or null, where React Native refuses a
            // call with the wrong argument count or a null for a double.
            return type == double.class ? 0.0 : type == boolean.class ? false : null;
        }
        if (type == double.class) {
            return ((Number) json).doubleValue();
        }
        // React Native hands over objects and arrays as ReadableMap and ReadableArray and also
        // takes int parameters; here every other type gets the JSON text, so a method taking a map
        // or an int is reported as could not be called.
        return type == boolean.class ? json : json.toString();
    }

    /** Time passes on the device: real time for the app's threads, the main looper's clock for its timers. */
    private void pass(final long millis) throws InterruptedException {
        for (long left = millis; left > 0L; left -= 10L) {
            Thread.sleep(Math.min(10L, left));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10L, left)));
            runServices();
            tellNewCallbacks();
            answerScreens();
            for (Call call : calls) {
                if (call.outcome != null && !call.printed) {
                    call.printed = true;
                    print("< " + call.name + " " + call.outcome);
                }
            }
            final List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (; logged < logs.size(); logged++) {
                final ShadowLog.LogItem item = logs.get(logged);
                if (item.tag.startsWith("Dalleto")) {
                    print("  log " + item.tag + ": " + item.msg);
                }
            }
        }
    }

    /** As Android does: a start goes to the running instance or creates one; stopSelf(id) counts for the last start only. */
    private void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stop(intent.getComponent().getClassName());
        }
        for (String name : new ArrayList<>(services.keySet())) {
            final ShadowService shadow = shadowOf(services.get(name).get());
            if (shadow.isStoppedBySelf()) {
                final int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
                forget(shadow);
                if (id < 0 || id == lastStart.get(name)) {
                    stop(name);
                }
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            try {
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    forget(shadowOf(service.get()));
                    services.put(name, service);
                }
                print("  service " + simple(name) + " started"
                        + (intent.getAction() != null ? " (" + intent.getAction() + ")" : ""));
                lastStart.put(name, ++startId);
                // Android acts on the value onStartCommand returns; here that value is not read,
                // so a destroyed service is never restarted, whatever it asked for.
                service.withIntent(intent).startCommand(0, startId);
            } catch (Exception e) {
                print("  service " + simple(name) + " failed: " + e);
            }
        }
    }

    private static void forget(final ShadowService shadow) {
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        ReflectionHelpers.setField(shadow, "stopSelfId", -1);
        ReflectionHelpers.setField(shadow, "stopSelfResultId", -1);
    }

    private void stop(final String name) {
        final ServiceController<? extends Service> service = services.remove(name);
        if (service != null) {
            service.destroy();
            print("  service " + simple(name) + " stopped");
        }
    }

    /** The user answers the screens the app opens for a result: the VPN consent as told, any other is closed. */
    private void answerScreens() {
        final ShadowActivity screen = shadowOf(activity);
        final ShadowActivity.IntentForResult opened = screen.peekNextStartedActivityForResult();
        // Robolectric's VpnService.prepare gives an empty intent for the consent screen
        final boolean isConsent = opened != null && opened.intent.getAction() == null
                && opened.intent.getComponent() == null;
        if (opened == null || isConsent && consent == null) {
            return;
        }
        screen.getNextStartedActivityForResult();
        final boolean ok = isConsent && consent;
        print("  screen " + (isConsent ? "VPN consent" : opened.intent.getAction()) + (ok ? ": allowed" : ": closed"));
        screen.receiveResult(opened.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    private void report(final String kind) {
        final ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        final ShadowConnectivityManager shadow = shadowOf(manager);
        if (network != null) {
            shadow.removeNetwork(network);
            // Android tells a callback only of networks matching its request; here every
            // registered callback hears of each loss, and through tellNewCallbacks of each new
            // network.
            for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadow.getNetworkCallbacks())) {
                callback.onLost(network);
            }
            network = null;
        }
        if (kind.equals("none")) {
            shadow.setActiveNetworkInfo(null);
            return;
        }
        final boolean wifi = kind.equals("wifi");
        network = ShadowNetwork.newInstance(++networkId);
        final NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED);
        capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI
                : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        if (wifi) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        }
        shadow.addNetwork(network, info);
        shadow.setNetworkCapabilities(network, capabilities);
        shadow.setActiveNetworkInfo(info);
        told.clear();
        tellNewCallbacks();
    }

    /** Tells the current network to each callback not yet told: all of them after a change, later ones as they come. */
    private void tellNewCallbacks() {
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(
                app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks())) {
            if (told.add(callback) && network != null) {
                // On Android, onAvailable is also followed by onLinkPropertiesChanged and
                // onBlockedStatusChanged; here only the capabilities follow.
                callback.onAvailable(network);
                callback.onCapabilitiesChanged(network, capabilities);
            }
        }
    }

    private static String simple(final String name) {
        return name.substring(name.lastIndexOf('.') + 1);
    }

    private static void print(final String line) {
        System.out.println(line);
    }

    /** The promise handed to a module method. */
    private static final class Call implements Promise {
        final String name;
        volatile String outcome;
        boolean printed;

        Call(final String name) {
            this.name = name;
        }

        synchronized void settle(final String how) {
            if (outcome == null) {
                outcome = how;
            }
        }

        @Override
        public void resolve(final Object value) {
            settle("resolved " + (value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value)));
        }

        @Override
        public void reject(final String code, final String message) {
            settle("rejected " + code + ": " + message);
        }
    }
}
