/*
 * Exercises the decision rules of DalletoVpnService on an instance that is created under
 * Robolectric but never sent a start command, so no loop or tunnel runs and each rule is called
 * directly. Tests write the service's counters, maps and timestamps, move the shadow clock, and
 * read back the verdicts. The rules covered are the busy check, server cost, score and ordering,
 * the latency estimate, the all-slow check, network ranking, speed formatting and the background
 * sync rate limit. activeTransfers and lastRequestAt are static, so they outlive each instance,
 * and tearDown puts them back to zero for the next test.
 */
package com.dalleto.app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;

import host.HostRunner;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;

import unnamed.ServerFilter;
import unnamed.ServerMeasurement;

/** The rules the service's loops decide by. */
@RunWith(HostRunner.class)
public class VpnServiceRulesTest {
    private ServiceController<DalletoVpnService> controller;
    private DalletoVpnService service;

    @Before
    public void setUp() {
        // Advances elapsedRealtime a minute before the service is built, so every window these
        // tests time starts from a nonzero uptime.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        controller = Robolectric.buildService(DalletoVpnService.class);
        // Only create() runs; without startCommand nothing connects, and the tests reach the rules
        // through package-visible members.
        service = controller.create().get();
    }

    @After
    public void tearDown() {
        // Destroys the instance, then clears the static fields by hand, because destroying one
        // service leaves them set.
        controller.destroy();
        DalletoVpnService.activeTransfers.set(0);
        DalletoVpnService.lastRequestAt = 0L;
    }

    @Test
    public void busyWhileProbesOrCoreWorkOrAnAppTransferRun() {
        assertFalse(service.isBusy());
        service.activeProbes.set(1);
        // The probe's age is counted from this stamp, so the 30 s advance below makes it exactly
        // 30 s old.
        service.probeStartedAt = SystemClock.elapsedRealtime();
        assertTrue(service.isBusy());
        // A probe that has run for 30 s no longer holds the watchdog back.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        assertFalse(service.isBusy());
        service.activeProbes.set(0);
        // busyCount on its own marks the service busy.
        service.busyCount.set(1);
        assertTrue(service.isBusy());
        service.busyCount.set(0);
        // An app speed test counts for the first 30 s of a busy stretch only.
        DalletoVpnService.activeTransfers.set(1);
        assertTrue(service.isBusy());
        // 31 s into the stretch, the running transfer no longer counts.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        assertFalse(service.isBusy());
        DalletoVpnService.activeTransfers.set(0);
        // With no transfer running, the service stays idle 31 s after lastRequestAt is stamped;
        // starting a transfer again makes it busy.
        DalletoVpnService.lastRequestAt = SystemClock.elapsedRealtime();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        assertFalse(service.isBusy());
        DalletoVpnService.activeTransfers.set(1);
        assertTrue(service.isBusy());
    }

    @Test
    public void costAndScoreRankFastNearServersFirst() {
        long now = System.currentTimeMillis();
        service.measurements.put("near-fast", new ServerMeasurement(50L, 40.0, now));
        service.measurements.put("far-slow", new ServerMeasurement(400L, 1.0, now));
        service.measurements.put("mid", new ServerMeasurement(150L, 10.0, now));
        service.latencies.put("near-fast", Arrays.asList(50L));
        service.latencies.put("far-slow", Arrays.asList(400L));
        service.latencies.put("mid", Arrays.asList(150L));
        // 1 Mbit/s measured, at most 1 / 0.75 expected: 8 / 1.333 s plus two round trips.
        assertEquals(8.0 / (1.0 / 0.75) * 1000.0 + 800.0, service.expectedCost("far-slow"), 0.5);
        assertTrue(service.expectedCost("near-fast") < service.expectedCost("mid"));
        // A server with no measurement costs Double.MAX_VALUE and scores 0, which puts it last in
        // the ordering below.
        assertEquals(Double.MAX_VALUE, service.expectedCost("unknown"), 0.0);
        assertEquals(0.0, DalletoVpnService.score(service, "unknown"), 0.0);
        // ServerFilter serves as the comparator; the shuffled input must come out from lowest
        // expected cost down to the server with no data.
        assertEquals(Arrays.asList("near-fast", "mid", "far-slow", "unknown"), CollectionsKt.sortedWith(
                Arrays.asList("unknown", "far-slow", "mid", "near-fast"), new ServerFilter(2, service)));
        // A failing history lowers a fast server below a reliable one.
        service.history = Collections.singletonMap("near-fast", new Pair(0.0, 20.0));
        assertTrue(DalletoVpnService.score(service, "near-fast") < DalletoVpnService.score(service, "mid"));
    }

    @Test
    public void latencyEstimateIsTheMedianPlusAQuarterOfTheSpread() {
        // No samples give null rather than a number.
        assertNull(service.latencyEstimate("none"));
        service.latencies.put("odd", Arrays.asList(300L, 100L, 200L));
        // Sorted 100, 200, 300: the median is 200 and the spread is 300 − 100 = 200, a quarter of
        // which is 50, so 250.
        assertEquals(Long.valueOf(250L), service.latencyEstimate("odd"));
        service.latencies.put("even", Arrays.asList(100L, 200L));
        // The median of 100 and 200 is 150 and the spread is 100, a quarter of which is 25, so
        // 175.
        assertEquals(Long.valueOf(175L), service.latencyEstimate("even"));
    }

    @Test
    public void allSlowNeedsTwoFreshSpeedsAllUnderThree() {
        long now = System.currentTimeMillis();
        service.measurements.put("a", new ServerMeasurement(10L, 2.0, now));
        // A single fresh speed is not enough, however low.
        assertFalse(service.allSlow());
        service.measurements.put("b", new ServerMeasurement(10L, 2.9, now));
        assertTrue(service.allSlow());
        // At seven hours old, this fast result is left out of the check.
        service.measurements.put("old", new ServerMeasurement(10L, 50.0, now - 7 * 3600000L));
        assertTrue(service.allSlow());
        // 3.0 is not under three, so one fresh speed that is fast enough ends the verdict.
        service.measurements.put("c", new ServerMeasurement(10L, 3.0, now));
        assertFalse(service.allSlow());
    }

    @Test
    public void networkRankPrefersValidatedThenUnmetered() {
        // The helper never adds NOT_METERED, so Wi-Fi ranking above cellular here rests on
        // transport alone; a null network ranks last at 4.
        assertEquals(0, DalletoVpnService.networkRank(capabilities(NetworkCapabilities.TRANSPORT_WIFI, true)));
        assertEquals(1, DalletoVpnService.networkRank(capabilities(NetworkCapabilities.TRANSPORT_CELLULAR, true)));
        assertEquals(2, DalletoVpnService.networkRank(capabilities(NetworkCapabilities.TRANSPORT_ETHERNET, false)));
        assertEquals(3, DalletoVpnService.networkRank(capabilities(NetworkCapabilities.TRANSPORT_CELLULAR, false)));
        assertEquals(4, DalletoVpnService.networkRank(null));
    }

    @Test
    public void formatMbpsKeepsOneDecimalBelowTen() {
        // The expected strings match the byte count divided by 375000: 10.0 is shown as "10",
        // 2.667 as "2.7", and zero keeps its decimal.
        assertEquals("10", DalletoVpnService.formatMbps(3750000L));
        assertEquals("2.7", DalletoVpnService.formatMbps(1000000L));
        assertEquals("0.0", DalletoVpnService.formatMbps(0L));
    }

    @Test
    public void syncIsAskedAtMostOncePerFifteenMinutes() {
        // The first request succeeds and starts DalletoBackgroundTask with the networkChanged flag
        // it was given.
        assertTrue(service.requestBackgroundSync(true, false));
        Intent started = shadowOf(service).getNextStartedService();
        assertEquals(DalletoBackgroundTask.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("networkChanged", false));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(14));
        // Fourteen minutes later the request is refused and no service is started.
        assertFalse(service.requestBackgroundSync(false, true));
        assertNull(shadowOf(service).getNextStartedService());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // At fifteen minutes the request passes again and carries the trouble flag.
        assertTrue(service.requestBackgroundSync(false, true));
        assertTrue(shadowOf(service).getNextStartedService().getBooleanExtra("trouble", false));
    }

    /**
     * Builds capabilities with one transport and, if asked, VALIDATED; no other capability is set.
     */
    private static NetworkCapabilities capabilities(int transport, boolean validated) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        ShadowNetworkCapabilities shadow = Shadow.extract(capabilities);
        shadow.addTransportType(transport);
        if (validated) {
            shadow.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        return capabilities;
    }
}
