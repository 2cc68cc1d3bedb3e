/*
 * Drives the three launchers through Robolectric: the boot receiver, the quick-settings tile and
 * the home-screen widget. Each test saves a config with VpnUtilKt.saveConfig and sets
 * ShadowVpnService's prepare result. A non-null intent means VPN consent is still missing and
 * MainActivity is expected to open, while null lets the launcher start or stop DalletoVpnService.
 * The widget test runs the real service through a ServiceController against a LocalProxy, so
 * tearDown destroys it, joins the threads it left, resets the static state and closes the proxy.
 */
package com.dalleto.app.vpn;

import static com.dalleto.app.vpn.VpnServiceTest.addWifi;
import static com.dalleto.app.vpn.VpnServiceTest.await;
import static com.dalleto.app.vpn.VpnServiceTest.reportNetwork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.service.quicksettings.TileService;
import android.widget.TextView;

import com.dalleto.app.MainActivity;
import com.dalleto.app.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowTileService;
import org.robolectric.shadows.ShadowVpnService;

import host.HostRunner;
import host.LocalProxy;
import unnamed.VpnState;

/** Boot, the quick-settings tile and the widget: each starts or stops the tunnel, or opens the app. */
@RunWith(HostRunner.class)
public class LaunchersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalProxy server;
    private ServiceController<DalletoVpnService> controller;
    /**
     * Worker and watch threads from the running service, joined in tearDown so none outlives the
     * test.
     */
    private final List<Thread> threads = new ArrayList<>();

    /** The system side of the tile's collapse-and-open on Android 14+. */
    @Implements(TileService.class)
    public static class CollapsingTile extends ShadowTileService {
        static PendingIntent opened;

        @Implementation
        protected void startActivityAndCollapse(PendingIntent pending) {
            opened = pending;
        }
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.destroy();
        }
        for (Thread thread : threads) {
            // Each thread gets up to 20 seconds after the service is destroyed.
            thread.join(20000L);
        }
        // The state is static, so a CONNECTED left by one test would leak into the next.
        DalletoVpnService.state = VpnState.OFF;
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void bootStartsTheTunnelOnlyWithStartOnBootConsentAndARoute() {
        // The route is a JSON array holding one link; startOnBoot in the third argument carries
        // the consent.
        String route = new JSONArray().put("vless://id@127.0.0.1:1#a").toString();
        VpnUtilKt.saveConfig(app, route, "[]", "{\"startOnBoot\":true}");
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(shadowOf(app).getReceiversForIntent(boot).stream().anyMatch(r -> r instanceof BootReceiver));
        ShadowVpnService.setPrepareResult(new Intent());
        // While VPN consent is still missing, nothing starts.
        assertNull(bootStarts());
        ShadowVpnService.setPrepareResult(null);
        assertEquals(DalletoVpnService.class.getName(), bootStarts().getComponent().getClassName());
        VpnUtilKt.saveConfig(app, route, "[]", "{\"startOnBoot\":false}");
        assertNull(bootStarts());
        VpnUtilKt.saveConfig(app, route, "[]", "{\"startOnBoot\":true}");
        // With consent given but the route preference removed, boot still starts nothing.
        app.getSharedPreferences("dalleto.vpn", 0).edit().remove("route").commit();
        assertNull(bootStarts());
    }

    @Test
    @Config(shadows = CollapsingTile.class)
    public void tileStartsStopsOrOpensTheApp() {
        DalletoTileService tile = Robolectric.setupService(DalletoTileService.class);
        ShadowVpnService.setPrepareResult(new Intent());
        // Without VPN consent the click opens MainActivity through the collapse call and starts no
        // service.
        tile.onClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(CollapsingTile.opened).getSavedIntent().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowVpnService.setPrepareResult(null);
        VpnUtilKt.saveConfig(app, "[\"vless://id@127.0.0.1:1#a\"]", "[]", "{}");
        tile.onClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DalletoVpnService.class.getName(), start.getComponent().getClassName());
        // A start from the tile carries no action, unlike the stop.
        assertNull(start.getAction());

        // What the running service reports.
        DalletoVpnService.state = VpnState.CONNECTED;
        tile.onStartListening();
        // 2 is the platform's Tile.STATE_ACTIVE, set from the CONNECTED state once listening
        // begins.
        assertEquals(2, tile.getQsTile().getState());
        tile.onClick();
        assertEquals("com.dalleto.app.STOP", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void widgetShowsTheStateAndItsTapTogglesTheTunnel() throws Exception {
        server = new LocalProxy();
        server.reply("/generate_204", 204, new byte[0], 0L);
        VpnUtilKt.saveConfig(app, new JSONArray().put(server.link("w")).toString(), "[]", "{\"checkSeconds\":1}");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(DalletoWidget.class, R.layout.widget);
        assertEquals("off", stateText(widgets, id));

        ShadowVpnService.setPrepareResult(new Intent());
        tap(widgets, id);
        // Without consent a tap opens the app instead of starting the service.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        ShadowVpnService.setPrepareResult(null);
        tap(widgets, id);
        Intent start = shadowOf(app).getNextStartedService();
        // The intent the tap started is fed to a real service, so the widget is updated by that
        // service, not by the test.
        controller = Robolectric.buildService(DalletoVpnService.class, start);
        DalletoVpnService service = controller.create().startCommand(0, 1).get();
        // Wi-Fi comes up only after the start, so the service first waits for a network.
        await("running", () -> service.running);
        reportNetwork(service, addWifi(app.getSystemService(ConnectivityManager.class)));
        // The service sets the state, then refreshes the widget.
        await("widget shows connected", () -> "connected".equals(stateText(widgets, id)));
        // Collected after connecting, once the workers and the watch thread exist.
        threads.addAll(service.workers);
        threads.add(service.watchThread);

        tap(widgets, id);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.dalleto.app.STOP", stop.getAction());
        // The stop goes to the same service instance, which then shows off on the widget.
        controller.withIntent(stop).startCommand(0, 2);
        await("widget shows off", () -> "off".equals(stateText(widgets, id)));
    }

    /**
     * Sends the boot broadcast, idles so the receiver runs, and returns the next started service
     * or null; each call consumes one entry.
     */
    private Intent bootStarts() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private static String stateText(ShadowAppWidgetManager widgets, int id) {
        // Widget updates go through the main looper, so it is idled before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_state)).getText().toString();
    }

    private static void tap(ShadowAppWidgetManager widgets, int id) {
        // The click fires the root view's pending intent, and idling delivers the resulting start.
        widgets.getViewFor(id).findViewById(R.id.widget_root).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
