/*
 * Runs the long-lived background loops of the VPN service, choosing one by state: a tunnel
 * watchdog (0), a background sync scheduler (1), a server survey that can move to a faster server
 * (2), a traffic counter that refreshes the notification (3), and a periodic speed check of the
 * current server (any other value). Every loop runs while the service's running flag is set and
 * each sleepInterruptibly call returns true; a false return ends the loop. The loops share state
 * through fields of DalletoVpnService. The speed check sets serverSlow, which the survey turns into
 * an urgent round. The traffic loop keeps interactiveSince, which the survey reads for its unlock
 * grace period. activeProbes, busyCount, networkEpoch and switchGeneration let each loop see
 * whether another loop or a network change touched the tunnel meanwhile.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.dalleto.app.vpn.DalletoVpnService;
import com.dalleto.app.vpn.VpnUtilKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.IntRange;

import unnamed.ProbeOptions;
import unnamed.ProxyProbeConfig;

/**
 * Each instance runs exactly one loop, picked by state; the object holds nothing else, so all
 * memory between iterations lives in the service or in locals of invoke.
 */
public final class ServerSurveyTask implements Function0 {
    /**
     * Chooses the loop in invoke: 0, 1, 2 and 3 pick specific loops, and every other value runs
     * the speed check branch.
     */
    public final int state;
    public final DalletoVpnService service;

    public ServerSurveyTask(DalletoVpnService service, int state) {
        this.state = state;
        this.service = service;
    }

    /**
     * Blocks the calling thread until its loop ends, so each instance needs a thread of its own.
     */
    @Override
    public final Object invoke() {
        switch (this.state) {
            case 0: {
                // Watchdog: checks that traffic passes through the tunnel and reacts when it stops.
                DalletoVpnService dalletoVpnService = this.service;
                int i = 0;
                // The watchdog polls every 800 ms while the shared state is CHECKING, so a new
                // tunnel is confirmed quickly, and otherwise at probeIntervalMs(); i counts
                // consecutive rounds in which even the region probes failed.
                while (dalletoVpnService.running && dalletoVpnService.sleepInterruptibly(DalletoVpnService.state == VpnState.CHECKING ? 800L : dalletoVpnService.checkInterval())) {
                    // No check is made without an active network or while isBusy() is true, so a
                    // probe, core restart or app speed test never counts as a failure.
                    if (dalletoVpnService.network != null && !dalletoVpnService.isBusy()) {
                        String str = dalletoVpnService.server;
                        // serverTag and switchGeneration are captured before probing so sameTunnel
                        // can later tell whether another loop swapped or restarted the tunnel
                        // during the slow checks; a failure is blamed on the server only while it
                        // still reports the same tunnel.
                        int generation = dalletoVpnService.configGeneration.get();
                        SameTunnelCheck sameTunnel = new SameTunnelCheck(generation, dalletoVpnService, str);
                        ConcurrentLinkedDeque concurrentLinkedDeque = dalletoVpnService.samples;
                        // Deadlines rise from 5000 to 10000 ms once slowLine marks the line as
                        // slow; each outcome goes into samples, a window of the newest six
                        // results, and the loop trims from the front, so after a seventh check the
                        // oldest one is dropped.
                        if (DalletoVpnService.probeDefault(dalletoVpnService, dalletoVpnService.slowLine ? 10000 : 5000, 2)) {
                            concurrentLinkedDeque.addLast(Boolean.TRUE);
                            while (concurrentLinkedDeque.size() > 6) {
                                concurrentLinkedDeque.pollFirst();
                            }
                            dalletoVpnService.checkLineLatency();
                            VpnState connectionState = DalletoVpnService.state;
                            if (connectionState != VpnState.CONNECTED) {
                                dalletoVpnService.setState(VpnState.CONNECTED);
                            }
                            int i2 = dalletoVpnService.configLevel;
                            // Try to run with a lighter bypass level than the current one.
                            if (i2 > dalletoVpnService.minBypassLevel && SystemClock.elapsedRealtime() >= dalletoVpnService.bypassHoldUntil) {
                                dalletoVpnService.bypassHoldUntil = SystemClock.elapsedRealtime() + 180000L;
                                String str2 = dalletoVpnService.server;
                                // Skipped while pollingEnabled is set, which this loop does only
                                // around teardown, and while busyCount shows that a core start or
                                // server move is in progress.
                                if (str2 != null && !dalletoVpnService.recovering && dalletoVpnService.busyCount.get() <= 0) {
                                    // activeProbes counts probes running in any loop;
                                    // lastSwitchMark records when the first of an overlapping
                                    // group began.
                                    if (dalletoVpnService.activeProbes.getAndIncrement() == 0) {
                                        dalletoVpnService.probeStartedAt = SystemClock.elapsedRealtime();
                                    }
                                    long longValue;
                                    try {
                                        Object result;
                                        try {
                                            // One delay probe of the current server at the minimum
                                            // bypass level, with 10 instead of 4 as the second
                                            // argument on a slow line; a thrown error, a failure
                                            // result or an empty list all become -1, meaning no
                                            // answer.
                                            result = ProxyProbeConfig.pingAll(CollectionsKt.listOf(str2), dalletoVpnService.slowLine ? Math.max(4, 10) : 4,
                                                    new ProbeOptions(dalletoVpnService.minBypassLevel, dalletoVpnService.options.fingerprint,
                                                            dalletoVpnService.options.muxEnabled, dalletoVpnService.options.noise));
                                        } catch (Throwable th) {
                                            result = new Failure(th);
                                        }
                                        if (result instanceof Failure) {
                                            result = null;
                                        }
                                        List measureAllDelays = (List) result;
                                        Long firstDelay = measureAllDelays != null ? (Long) CollectionsKt.firstOrNull(measureAllDelays) : null;
                                        longValue = firstDelay != null ? firstDelay.longValue() : -1L;
                                    } finally {
                                        // The decrement sits in finally, so a throwing probe
                                        // cannot leave activeProbes stuck above zero.
                                        dalletoVpnService.activeProbes.decrementAndGet();
                                    }
                                    // The lighter level is applied only if the probe answered and
                                    // nothing changed meanwhile: the service is active, still on
                                    // the same server, the core still runs at level i2, and
                                    // hasTraffic() is false, so no flowing traffic is cut by the
                                    // restart.
                                    if (longValue >= 0 && dalletoVpnService.isActive() && Objects.equals(dalletoVpnService.server, str2)
                                            && dalletoVpnService.configLevel == i2 && !dalletoVpnService.hasTraffic()) {
                                        // settings is replaced by a copy under settingsLock, so
                                        // readers see either the old or the new object; the copy
                                        // receives minBypassLevel where the revert below passes
                                        // i2.
                                        synchronized (dalletoVpnService.optionsLock) {
                                            VpnOptions old = dalletoVpnService.options;
                                            dalletoVpnService.options = VpnOptions.copy(old, dalletoVpnService.minBypassLevel, 0, 0, false, false, null, null, null, null, 16777211);
                                        }
                                        // busyCount stays raised during the restart so the other
                                        // loops hold back, and the finally block lowers it even if
                                        // the check throws.
                                        dalletoVpnService.busyCount.incrementAndGet();
                                        boolean restarted;
                                        try {
                                            Object startResult;
                                            try {
                                                dalletoVpnService.startCore(str2);
                                                startResult = Unit.INSTANCE;
                                            } catch (Throwable th) {
                                                startResult = new Failure(th);
                                            }
                                            // The restart counts as working only if startCore did
                                            // not throw, an 800 ms settle sleep was not cut short,
                                            // and a tunnel check with arguments 0 and 3 passed.
                                            restarted = !(startResult instanceof Failure) && dalletoVpnService.sleepInterruptibly(800L)
                                                    && DalletoVpnService.probeDefault(dalletoVpnService, 0, 3);
                                        } finally {
                                            dalletoVpnService.busyCount.decrementAndGet();
                                        }
                                        if (restarted && dalletoVpnService.isActive()) {
                                            DalletoVpnService dalletoVpnService2 = DalletoVpnService.current;
                                            VpnUtilKt.appendLog(dalletoVpnService.minBypassLevel == 0 ? "Обход блокировок больше не нужен" : "Обход блокировок ослаблен");
                                            dalletoVpnService.setState(VpnState.CONNECTED);
                                        } else {
                                            // The lighter level did not work: go back to the previous one.
                                            synchronized (dalletoVpnService.optionsLock) {
                                                // i2 is restored in settings under the same lock;
                                                // the core is then restarted again only if the
                                                // service is still active, a failure of that restart
                                                // is swallowed, and the next watchdog round sees its
                                                // outcome.
                                                VpnOptions old = dalletoVpnService.options;
                                                dalletoVpnService.options = VpnOptions.copy(old, i2, 0, 0, false, false, null, null, null, null, 16777211);
                                            }
                                            if (dalletoVpnService.isActive()) {
                                                dalletoVpnService.busyCount.incrementAndGet();
                                                try {
                                                    dalletoVpnService.startCore(str2);
                                                } catch (Throwable th2) {
                                                }
                                                dalletoVpnService.busyCount.decrementAndGet();
                                            }
                                        }
                                    }
                                }
                            }
                            // A passing check resets the silent-network counter before the next
                            // round.
                            i = 0;
                            continue;
                        }
                        // Every failed check lands here; the steps below retry and classify the
                        // failure before the tunnel is torn down.
                        concurrentLinkedDeque.addLast(Boolean.FALSE);
                        while (concurrentLinkedDeque.size() > 6) {
                            concurrentLinkedDeque.pollFirst();
                        }
                        // lastProbeError is copied now because pingWithTimeout below can overwrite
                        // it, and both messages go into failureSummary.
                        String str3 = dalletoVpnService.probeError;
                        // After a 500 ms pause the preconditions are checked again, and the whole
                        // failure path is dropped if the network went away, traffic went idle or
                        // someone else changed the tunnel.
                        if (dalletoVpnService.sleepInterruptibly(500L) && dalletoVpnService.network != null && !dalletoVpnService.isBusy()
                                && ((Boolean) sameTunnel.invoke()).booleanValue()) {
                            boolean pingWithTimeout = dalletoVpnService.probe(dalletoVpnService.slowLine ? 10000 : 5000, "https://cp.cloudflare.com/generate_204");
                            // The second probe answered, so the failure is taken as a blip unless
                            // at least three of the last six samples are failures. Example: true,
                            // false, true, true, true, false holds two failures and the loop
                            // simply continues, while a third failure logs an intermittent server
                            // and falls through.
                            if (pingWithTimeout) {
                                ConcurrentLinkedDeque concurrentLinkedDeque2 = dalletoVpnService.samples;
                                int i3 = 0;
                                if (!concurrentLinkedDeque2.isEmpty()) {
                                    for (Object sample : concurrentLinkedDeque2) {
                                        // Counts the false entries in the sample window.
                                        if (!((Boolean) sample).booleanValue() && ++i3 < 0) {
                                            throw new ArithmeticException("Count overflow has happened.");
                                        }
                                    }
                                }
                                if (i3 < 3) {
                                    continue;
                                }
                                DalletoVpnService dalletoVpnService3 = DalletoVpnService.current;
                                VpnUtilKt.appendLog("Сервер работает с перебоями");
                            }
                            // failureSummary joins the first error with either the answered marker
                            // or the retry's error, for the log lines below.
                            String failureSummary = "проверка: " + str3 + ", повтор: " + (pingWithTimeout ? "ответил" : dalletoVpnService.probeError);
                            // While fewer than three consecutive rounds found the network silent,
                            // the region probe URLs are tried first to tell a dead network from a
                            // dead server; from the third silent round on, this step is skipped
                            // and the server is blamed.
                            if (i < 3) {
                                long elapsedRealtime = SystemClock.elapsedRealtime();
                                // Tries both URL lists with a 2500 ms limit and succeeds if any of
                                // them answers.
                                boolean reachable = RegionProbe.checkReachable(CollectionsKt.plus(RegionProbe.domesticTargets, RegionProbe.foreignTargets), 2500, new PromiseCallback(9, dalletoVpnService));
                                if (reachable) {
                                    // The line is marked slow when the region probe took over 1500
                                    // ms or bestLatency is above 2000 ms. Example: a 1700 ms
                                    // answer sets slowLine and doubles later deadlines; the log
                                    // line fires only when the flag flips.
                                    boolean z = SystemClock.elapsedRealtime() - elapsedRealtime > 1500L || dalletoVpnService.bestLatency > 2000L;
                                    if (z != dalletoVpnService.slowLine) {
                                        Log.i("DalletoVpn", "watch: line ".concat(z ? "slow, longer deadlines" : "quick again"));
                                    }
                                    dalletoVpnService.slowLine = z;
                                }
                                // Nothing answered, so the network is suspected rather than the
                                // server: i grows, the state becomes WAITING_NETWORK and the
                                // tunnel is kept. Three such rounds in a row make i 3, and the
                                // next failing round goes straight on toward teardown.
                                if (!reachable) {
                                    i++;
                                    Log.i("DalletoVpn", "watch: network silent (" + failureSummary + ")");
                                    VpnState connectionState2 = DalletoVpnService.state;
                                    if (connectionState2 != VpnState.WAITING_NETWORK) {
                                        dalletoVpnService.setState(VpnState.WAITING_NETWORK);
                                    }
                                    continue;
                                }
                            }
                            if (!dalletoVpnService.isBusy() && ((Boolean) sameTunnel.invoke()).booleanValue()) {
                                // On a slow line where the retry also failed, one more tunnel
                                // check with a 10000 ms deadline has the last word; if it passes,
                                // the connection is treated as healthy.
                                if (dalletoVpnService.slowLine && !pingWithTimeout && DalletoVpnService.probeDefault(dalletoVpnService, 10000, 2)) {
                                    Log.i("DalletoVpn", "watch: slow line, the third check answered");
                                    dalletoVpnService.checkLineLatency();
                                    if (DalletoVpnService.state != VpnState.CONNECTED) {
                                        dalletoVpnService.setState(VpnState.CONNECTED);
                                    }
                                    continue;
                                }
                                // Checked again right before teardown, because the steps above can
                                // take tens of seconds.
                                if (!dalletoVpnService.isBusy() && ((Boolean) sameTunnel.invoke()).booleanValue()) {
                                    // Clearing samples makes the next tunnel start with an empty
                                    // window.
                                    dalletoVpnService.samples.clear();
                                    Log.i("DalletoVpn", "watch: server failed (" + failureSummary + ")");
                                    DalletoVpnService dalletoVpnService4 = DalletoVpnService.current;
                                    VpnUtilKt.appendLog("Нет трафика через " + UrlLabeler.buildLabel(dalletoVpnService.server) + " (" + failureSummary + ")");
                                    String str5 = dalletoVpnService.server;
                                    if (str5 != null) {
                                        // Adds one to a per-server failure count in the static
                                        // regionSpeeds map, starting a new entry at 1; the map is
                                        // locked because every instance shares it.
                                        HashMap hashMap2 = DalletoVpnService.failures;
                                        synchronized (hashMap2) {
                                            Integer num = (Integer) hashMap2.get(str5);
                                            hashMap2.put(str5, Integer.valueOf((num != null ? num.intValue() : 0) + 1));
                                        }
                                    }
                                    // pollingEnabled stays true during teardown so the
                                    // lighter-level attempt above is not started on a tunnel that
                                    // is going away, and finally clears it even if teardown
                                    // throws.
                                    dalletoVpnService.recovering = true;
                                    try {
                                        dalletoVpnService.recover();
                                    } finally {
                                        dalletoVpnService.recovering = false;
                                    }
                                    i = 0;
                                }
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                // Periodic background sync.
                VpnState connectionState3 = VpnState.CONNECTED;
                DalletoVpnService dalletoVpnService5 = this.service;
                DalletoVpnService dalletoVpnService6 = DalletoVpnService.current;
                // The first sync is due 180 s after the loop starts, later timed syncs follow
                // every 3,600,000 ms, and the loop wakes every 15 s to check its three triggers.
                long elapsedRealtime2 = SystemClock.elapsedRealtime();
                long j = elapsedRealtime2 + 180000L;
                boolean firstSync = true;
                while (dalletoVpnService5.running && dalletoVpnService5.sleepInterruptibly(15000L)) {
                    long elapsedRealtime3 = SystemClock.elapsedRealtime();
                    long j3 = dalletoVpnService5.networkSyncAt;
                    // networkSyncAt holds an elapsedRealtime deadline for a requested sync and is
                    // honoured only while CONNECTED. If requestBackgroundSync refuses, the
                    // deadline moves to 900,000 ms after lastBackgroundSync; if it accepts, the
                    // deadline is cleared.
                    if (j3 > 0 && elapsedRealtime3 >= j3 && DalletoVpnService.state == connectionState3) {
                        if (!dalletoVpnService5.requestBackgroundSync(true, false)) {
                            dalletoVpnService5.networkSyncAt = dalletoVpnService5.lastSyncAt.get() + 900000L;
                            continue;
                        }
                        dalletoVpnService5.networkSyncAt = 0L;
                    } else {
                        // The hourly timer: firstSync is true only for the first call, and the
                        // next run is one hour later whatever the call returned.
                        if (elapsedRealtime3 >= j) {
                            dalletoVpnService5.requestBackgroundSync(firstSync, false);
                            j = elapsedRealtime3 + 3600000L;
                            firstSync = false;
                            continue;
                        }
                        // nextSyncAt is static and compared with wall-clock time, not
                        // elapsedRealtime; it is cleared once a sync is accepted.
                        long j4 = DalletoVpnService.nextSyncAt;
                        if (j4 <= 0 || System.currentTimeMillis() < j4 || DalletoVpnService.state != connectionState3
                                || !dalletoVpnService5.requestBackgroundSync(false, false)) {
                            continue;
                        }
                        DalletoVpnService.nextSyncAt = 0L;
                    }
                    // Any accepted sync from the first or third trigger also pushes the hourly
                    // timer a full hour ahead.
                    j = elapsedRealtime3 + 3600000L;
                }
                return Unit.INSTANCE;
            }
            case 2:
                return surveyServers();
            case 3: {
                // Traffic counter and notification update.
                DalletoVpnService dalletoVpnService7 = this.service;
                DalletoVpnService dalletoVpnService8 = DalletoVpnService.current;
                // The byte counters cover this app's uid only, and the first reading is the
                // baseline, so traffic from before the loop started is never counted.
                int myUid = android.os.Process.myUid();
                long uidRxBytes = TrafficStats.getUidRxBytes(myUid);
                long uidTxBytes = TrafficStats.getUidTxBytes(myUid);
                while (dalletoVpnService7.running && dalletoVpnService7.sleepInterruptibly(3000L)) {
                    long uidRxBytes2 = TrafficStats.getUidRxBytes(myUid);
                    long uidTxBytes2 = TrafficStats.getUidTxBytes(myUid);
                    // A delta below zero, as after a reset of the system counters, is clamped to 0
                    // so the stored total never shrinks. Example: rx going from 1,000,000 to
                    // 1,600,000 gives j5 = 600,000 for one 3 s tick.
                    long j5 = uidRxBytes2 - uidRxBytes;
                    if (j5 < 0) {
                        j5 = 0;
                    }
                    long j6 = uidTxBytes2 - uidTxBytes;
                    if (j6 < 0) {
                        j6 = 0;
                    }
                    DalletoVpnService dalletoVpnService9 = DalletoVpnService.current;
                    long j7 = j5 + j6;
                    if (j7 > 0) {
                        // The total kept under trafficDayKey(0) in the private preferences
                        // "dalleto.traffic" grows by the tick's bytes; apply() writes
                        // asynchronously, and a zero tick writes nothing.
                        SharedPreferences sharedPreferences = dalletoVpnService7.getSharedPreferences("dalleto.traffic", 0);
                        sharedPreferences.edit().putLong(VpnUtilKt.trafficDayKey(0), sharedPreferences.getLong(VpnUtilKt.trafficDayKey(0), 0L) + j7).apply();
                    }
                    boolean isInteractive = dalletoVpnService7.getSystemService(PowerManager.class).isInteractive();
                    // interactiveSince is 0 while the screen is off and holds the elapsedRealtime
                    // of the first tick that saw it on; since ticks come every 3 s, the mark can
                    // trail the real unlock by up to 3 s.
                    dalletoVpnService7.interactiveSince = !isInteractive ? 0L : dalletoVpnService7.interactiveSince == 0 ? SystemClock.elapsedRealtime() : dalletoVpnService7.interactiveSince;
                    VpnState connectionState4 = DalletoVpnService.state;
                    // The notification is rebuilt only while connected with the screen on, with
                    // the raw byte deltas of the tick passed to formatMbps; id 1 is reused, so
                    // each update replaces the last.
                    if (connectionState4 == VpnState.CONNECTED && isInteractive) {
                        String str6 = dalletoVpnService7.localized("Подключено", "Connected") + " · ↓ " + DalletoVpnService.formatMbps(j5) + " ↑ " + DalletoVpnService.formatMbps(j6);
                        dalletoVpnService7.getSystemService(NotificationManager.class).notify(1, dalletoVpnService7.buildNotification(str6));
                    }
                    // This tick's readings become the baseline of the next one.
                    uidRxBytes = uidRxBytes2;
                    uidTxBytes = uidTxBytes2;
                }
                return Unit.INSTANCE;
            }
            default: {
                // Background speed check of the current server; raises an urgent survey when it drops.
                DalletoVpnService dalletoVpnService10 = this.service;
                DalletoVpnService dalletoVpnService11 = DalletoVpnService.current;
                // elapsedRealtime4 is the start of the last speed test, first the loop start; the
                // loop wakes every 2 min.
                long elapsedRealtime4 = SystemClock.elapsedRealtime();
                while (dalletoVpnService10.running && dalletoVpnService10.sleepInterruptibly(120000L)) {
                    boolean isMetered = dalletoVpnService10.isMetered();
                    // On a metered network a test runs at most once per 10 min from that mark;
                    // unmetered networks are limited only by the 2 min wake-up.
                    if (isMetered && SystemClock.elapsedRealtime() - elapsedRealtime4 < 600000L) {
                        continue;
                    }
                    String str7 = dalletoVpnService10.server;
                    if (str7 == null) {
                        continue;
                    }
                    // speedCheckMode "auto" allows tests on any network and "wifi" only on
                    // unmetered ones; any other value turns them off.
                    boolean z2 = dalletoVpnService10.options.surveyNetworks.equals("auto") || (dalletoVpnService10.options.surveyNetworks.equals("wifi") && !isMetered);
                    boolean isInteractive2 = dalletoVpnService10.getSystemService(PowerManager.class).isInteractive();
                    // A test needs all of: the mode allows it, the screen is on, the pool is not
                    // empty, surveys are enabled, no slow line, isNetworkFast() false, CONNECTED
                    // with a network, traffic not idle, and hasTraffic() false.
                    if (z2 && isInteractive2 && !dalletoVpnService10.pool.isEmpty() && dalletoVpnService10.options.fasterSearch > 0 && !dalletoVpnService10.slowLine
                            && !dalletoVpnService10.allSlow() && DalletoVpnService.state == VpnState.CONNECTED && dalletoVpnService10.network != null
                            && !dalletoVpnService10.isBusy() && !dalletoVpnService10.hasTraffic()) {
                        // The mark is taken before testing, so a slow or failing test still spaces
                        // out the next one.
                        elapsedRealtime4 = SystemClock.elapsedRealtime();
                        // networkEpoch is captured so a result taken across a network change is
                        // dropped below.
                        int i5 = dalletoVpnService10.networkEpoch.get();
                        if (dalletoVpnService10.activeProbes.getAndIncrement() == 0) {
                            dalletoVpnService10.probeStartedAt = SystemClock.elapsedRealtime();
                        }
                        double measureSpeed;
                        try {
                            Integer integer = (Integer) ProxyProbeConfig.groupCounters.get("service");
                            measureSpeed = ProxyProbeConfig.measureSpeed(str7, DalletoVpnService.probeOptions(dalletoVpnService10), 300000L, "service", integer != null ? integer.intValue() : 0);
                        } finally {
                            dalletoVpnService10.activeProbes.decrementAndGet();
                        }
                        // The result counts only if the epoch is unchanged, the speed is positive
                        // and the service is still on the same server.
                        if (dalletoVpnService10.networkEpoch.get() == i5 && !(measureSpeed <= 0.0) && Objects.equals(dalletoVpnService10.server, str7)) {
                            DalletoVpnService dalletoVpnService12 = DalletoVpnService.current;
                            boolean z3;
                            // A drop is a reading under 1 or under a quarter of lastSpeed, judged
                            // on the raw reading: with lastSpeed 20, a reading of 4 is below 5 and
                            // counts.
                            if (!(measureSpeed < 1.0)) {
                                double d = dalletoVpnService10.lastSpeed;
                                z3 = d > 0.0 && measureSpeed < d / 4.0;
                            } else {
                                z3 = true;
                            }
                            // lastSpeed is a moving average giving the new reading weight 0.3; in
                            // the example it becomes 4 × 0.3 + 20 × 0.7 = 15.2, and the first
                            // reading is stored as it is.
                            double d2 = dalletoVpnService10.lastSpeed;
                            if (!(d2 <= 0.0)) {
                                measureSpeed = (measureSpeed * 0.3d) + (d2 * 0.7d);
                            }
                            dalletoVpnService10.lastSpeed = measureSpeed;
                            // A drop raises serverSlow only after slowUntil, which the survey
                            // pushes forward on each urgent round; the survey's one-second wait
                            // loop picks up and clears the flag.
                            if (z3 && SystemClock.elapsedRealtime() >= dalletoVpnService10.slowUntil) {
                                VpnUtilKt.appendLog("Скорость упала, ищу сервер лучше");
                                dalletoVpnService10.wantsBetterServer = true;
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }

    // Periodically measures the server pool and moves to a clearly faster server.
    private final Object surveyServers() {
        // Each pass of the outer loop waits for a trigger, checks whether a survey may run now,
        // measures delays for the current server and the pool, may run speed tests, ranks servers
        // and may move the tunnel; every skip goes back to waiting for the next trigger.
        DalletoVpnService dalletoVpnService = this.service;
        while (dalletoVpnService.running) {
            if (dalletoVpnService.options.fasterSearch > 0) {
                // The wait starts fresh on each pass, so an interval of 5 min means 5 min after
                // the previous pass ended, checked once a second.
                long elapsedRealtime = SystemClock.elapsedRealtime();
                SurveyTrigger surveyTrigger;
                while (true) {
                    // Reaching the interval, or the setting being turned off during the wait, ends
                    // the wait as TIMER; the second case is caught below and leads to the off
                    // branch.
                    if (dalletoVpnService.options.fasterSearch <= 0 || SystemClock.elapsedRealtime() >= dalletoVpnService.options.fasterSearch * 60000L + elapsedRealtime) {
                        surveyTrigger = SurveyTrigger.TIMER;
                        break;
                    }
                    // A false return from the sleep leaves the trigger null, which ends the whole
                    // method.
                    if (!dalletoVpnService.sleepInterruptibly(1000L)) {
                        surveyTrigger = null;
                        break;
                    }
                    // serverSlow, set by the speed check loop, is cleared here so one drop yields
                    // one urgent round.
                    if (dalletoVpnService.wantsBetterServer) {
                        dalletoVpnService.wantsBetterServer = false;
                        surveyTrigger = SurveyTrigger.URGENT;
                        break;
                    }
                    // quietUntil is a deadline for a network-triggered survey and is cleared when
                    // used.
                    long j2 = dalletoVpnService.nextSurveyAt;
                    if (j2 > 0 && SystemClock.elapsedRealtime() >= j2) {
                        dalletoVpnService.nextSurveyAt = 0L;
                        surveyTrigger = SurveyTrigger.NETWORK;
                        break;
                    }
                }
                if (surveyTrigger == null) {
                    break;
                }
                if (dalletoVpnService.options.fasterSearch <= 0) {
                    continue;
                }
                boolean z = surveyTrigger == SurveyTrigger.URGENT;
                String str = dalletoVpnService.server;
                VpnState connectionState2 = VpnState.CONNECTED;
                // A survey needs a server, the CONNECTED state and an active network; str keeps
                // the server at this moment so later steps can spot a swap.
                if (str == null || DalletoVpnService.state != connectionState2 || dalletoVpnService.network == null) {
                    DalletoVpnService.postponeSurvey(surveyTrigger, dalletoVpnService, "not connected");
                    continue;
                }
                boolean isMetered = dalletoVpnService.isMetered();
                long elapsedRealtime2 = SystemClock.elapsedRealtime();
                long j3 = dalletoVpnService.surveyStartedAt;
                long j4 = dalletoVpnService.meteredSurveyAt;
                SurveyPause surveyPause = null;
                // On metered networks rounds are rationed by trigger ordinal: ordinal 0 waits one
                // hour after lastStat, the last round start, and ordinals 1 and 2 wait 15 min
                // after lastSwap, the last round started on metered data. A mark of 0 never
                // blocks. Example: 40 min after the last round, an ordinal-0 trigger is skipped
                // with 40 min in the detail.
                if (isMetered) {
                    int ordinal = surveyTrigger.ordinal();
                    if (ordinal == 0) {
                        if (j3 > 0) {
                            long j5 = elapsedRealtime2 - j3;
                            if (j5 < 3600000L) {
                                surveyPause = new SurveyPause("metered timer", "mobile data, " + (j5 / 60000L) + " min since the last survey");
                            }
                        }
                    } else if (ordinal == 1) {
                        if (j4 > 0) {
                            long j7 = elapsedRealtime2 - j4;
                            if (j7 < 900000L) {
                                surveyPause = new SurveyPause("metered urgent", "slow-server alarm on mobile data, " + (j7 / 60000L) + " min since the last survey there");
                            }
                        }
                    } else if (ordinal == 2) {
                        if (j4 > 0) {
                            long j6 = elapsedRealtime2 - j4;
                            if (j6 < 900000L) {
                                surveyPause = new SurveyPause("metered network", "new mobile network, " + (j6 / 60000L) + " min since the last survey there");
                            }
                        }
                    } else {
                        // No other trigger exists.
                        throw new NoWhenBranchMatchedException();
                    }
                }
                if (surveyPause != null) {
                    dalletoVpnService.reportSkipped(surveyPause.tag, null, surveyPause.detail);
                    continue;
                }
                // With an empty pool there is nowhere to move, so latency and speed tracking are
                // reset and the pass is reported as skipped.
                if (dalletoVpnService.pool.isEmpty()) {
                    dalletoVpnService.bestLatency = -1L;
                    dalletoVpnService.slowStreak = 0;
                    dalletoVpnService.lastSpeed = 0.0d;
                    dalletoVpnService.reportSkipped("no pool", "Опрос серверов не идёт: сервер выбран вручную или автопереключение выключено", "nowhere to move: a hand-picked server or auto-switch off");
                    continue;
                }
                // Rounds only run while the screen is on; otherwise the trigger is postponed.
                if (!dalletoVpnService.getSystemService(PowerManager.class).isInteractive()) {
                    DalletoVpnService.postponeSurvey(surveyTrigger, dalletoVpnService, "screen off");
                    continue;
                }
                // Give the user a minute after unlocking before probing.
                long j8 = dalletoVpnService.interactiveSince;
                // If the unlock was 20 s ago, elapsedRealtime3 is 20000 and the loop sleeps the
                // other 40 s; a mark of 0, meaning no screen-on tick yet, gives 0 and a full wait.
                long elapsedRealtime3 = j8 == 0 ? 0L : SystemClock.elapsedRealtime() - j8;
                if (elapsedRealtime3 < 60000L) {
                    if (!dalletoVpnService.sleepInterruptibly(60000L - elapsedRealtime3)) {
                        break;
                    }
                    long j = dalletoVpnService.interactiveSince;
                    // After the wait everything is checked again: the screen still on, on for a
                    // full minute, the same server and still connected; otherwise the survey is
                    // postponed.
                    if (!dalletoVpnService.getSystemService(PowerManager.class).isInteractive() || j == 0 || SystemClock.elapsedRealtime() - j < 60000L
                            || !Objects.equals(dalletoVpnService.server, str) || DalletoVpnService.state != connectionState2) {
                        DalletoVpnService.postponeSurvey(surveyTrigger, dalletoVpnService, "just unlocked");
                        continue;
                    }
                }
                // An urgent round must not come before slowUntil; the detail states the seconds
                // still left.
                if (z && SystemClock.elapsedRealtime() < dalletoVpnService.slowUntil) {
                    dalletoVpnService.reportSkipped("urgent", null, "slow-network alarm, answered "
                            + (dalletoVpnService.slowUntil - SystemClock.elapsedRealtime()) / 1000L + " s too early");
                    continue;
                }
                // While hasTraffic() is true the survey is postponed so it does not compete with
                // that traffic.
                if (dalletoVpnService.hasTraffic()) {
                    DalletoVpnService.postponeSurvey(surveyTrigger, dalletoVpnService, "busy");
                    continue;
                }
                // From here the round counts: surveyRounds drives the every-third-round rule for
                // metered speed tests, and lastStat feeds the metered timer rule.
                dalletoVpnService.surveyRounds++;
                dalletoVpnService.skipReason = "";
                dalletoVpnService.surveyStartedAt = SystemClock.elapsedRealtime();
                // Each urgent round blocks further urgent rounds for refreshIntervalMs and then
                // doubles it, capped at 4,800,000 ms. Example: at 600,000 the next urgent round
                // waits 10 min and the interval becomes 1,200,000; it drops back to 600,000 when
                // an urgent round finds a server worth moving to.
                if (z) {
                    dalletoVpnService.slowUntil = SystemClock.elapsedRealtime() + dalletoVpnService.refreshIntervalMs;
                    long j9 = dalletoVpnService.refreshIntervalMs * 2;
                    if (j9 > 4800000L) {
                        j9 = 4800000L;
                    }
                    dalletoVpnService.refreshIntervalMs = j9;
                    dalletoVpnService.bestLatency = -1L;
                    dalletoVpnService.slowStreak = 0;
                    dalletoVpnService.lastSpeed = 0.0d;
                }
                // networkEpoch and pendingProbes are captured so results gathered under another
                // network, or after another pool change, are thrown away before they touch state.
                int i = dalletoVpnService.networkEpoch.get();
                int i2 = dalletoVpnService.poolGeneration.get();
                boolean isMetered2 = dalletoVpnService.isMetered();
                // lastSwap marks rounds started on metered data, for the 15 min rule above.
                if (isMetered2) {
                    dalletoVpnService.meteredSurveyAt = SystemClock.elapsedRealtime();
                }
                List list2 = CollectionsKt.emptyList();
                // a0 is built from the current server followed by the pool and passed through a
                // set to drop duplicates; delays are later matched to it by position.
                List a0 = CollectionsKt.toList(CollectionsKt.toSet(CollectionsKt.plus(CollectionsKt.listOf(str), dalletoVpnService.pool)));
                ArrayList arrayList = new ArrayList(a0.size());
                // Delay probes run in batches; any failed batch drops the whole round.
                List batches = CollectionsKt.chunked(a0, 10);
                int batchCount = batches.size();
                int i3 = 0;
                int position = 0;
                while (position < batchCount) {
                    Object next = batches.get(position);
                    position++;
                    int batchNumber = i3 + 1;
                    if (i3 < 0) {
                        CollectionsKt.throwIndexOverflow();
                        throw null;
                    }
                    List list3 = (List) next;
                    // Each batch after the first waits before it starts, and every batch needs the
                    // service active and the epoch unchanged; otherwise the round is dropped.
                    if ((i3 <= 0 || dalletoVpnService.sleepInterruptibly(1500L))
                            && dalletoVpnService.isActive() && dalletoVpnService.networkEpoch.get() == i) {
                        Log.i("DalletoVpn", "survey: batch " + batchNumber + "/" + batches.size());
                        Object result;
                        try {
                            // Each batch's delays are measured with 8 as the second argument and
                            // appended in batch order, so their positions line up with a0.
                            result = ProxyProbeConfig.pingAll(list3, 8, DalletoVpnService.probeOptions(dalletoVpnService));
                        } catch (Throwable th) {
                            result = new Failure(th);
                        }
                        if (result instanceof Failure) {
                            result = null;
                        }
                        List measureAllDelays = (List) result;
                        if (measureAllDelays != null) {
                            CollectionsKt.addAll(arrayList, measureAllDelays);
                            i3 = batchNumber;
                            continue;
                        }
                    }
                    // A null list marks a dropped round: the checks below then skip all updates,
                    // list2 stays empty and no move happens.
                    arrayList = null;
                    break;
                }
                // Results are used only if every server got a delay and nothing changed meanwhile.
                if (arrayList != null && arrayList.size() == a0.size() && dalletoVpnService.isActive() && dalletoVpnService.networkEpoch.get() == i) {
                    int i4 = 0;
                    if (!arrayList.isEmpty()) {
                        for (Object delay : arrayList) {
                            // Counts servers that answered, that is, those with a delay of 0 or
                            // more.
                            if (((Number) delay).longValue() >= 0 && ++i4 < 0) {
                                throw new ArithmeticException("Count overflow has happened.");
                            }
                        }
                    }
                    // Stats are updated when the first server in a0 answered or at least half
                    // answered. Example: five servers where the first failed and two answered
                    // gives 2 × 2 = 4 < 5, so the round is ignored; three answering would pass.
                    if (((Number) arrayList.get(0)).longValue() >= 0 || i4 * 2 >= a0.size()) {
                        // currentTimeMillis fixes the round start: speeds measured later carry a
                        // newer time and are the only ones ranked as fresh below.
                        long currentTimeMillis = System.currentTimeMillis();
                        int i6 = 0;
                        for (Object obj : a0) {
                            int i7 = i6 + 1;
                            if (i6 < 0) {
                                CollectionsKt.throwIndexOverflow();
                                throw null;
                            }
                            String str3 = (String) obj;
                            ServerMeasurement speedSample = (ServerMeasurement) dalletoVpnService.measurements.get(str3);
                            // The new delay replaces the old one while the last known speed and
                            // its time are kept; a server without a sample gets speed 0 and time
                            // 0.
                            dalletoVpnService.measurements.put(str3, new ServerMeasurement(((Number) arrayList.get(i6)).longValue(),
                                    speedSample != null ? speedSample.speed : 0.0d, speedSample != null ? speedSample.measuredAt : 0L));
                            ConcurrentHashMap latencyHistory = dalletoVpnService.latencies;
                            List history;
                            // An answering server's delay joins its history, which keeps the
                            // newest three; an unreachable server's history is emptied. Example:
                            // 120, 130, 140 plus 150 becomes 130, 140, 150.
                            if (((Number) arrayList.get(i6)).longValue() >= 0) {
                                List previous = (List) dalletoVpnService.latencies.get(str3);
                                if (previous == null) {
                                    previous = list2;
                                }
                                // Keep the last three delays.
                                List appended = CollectionsKt.plus(previous, arrayList.get(i6));
                                int appendedSize = appended.size();
                                if (3 >= appendedSize) {
                                    history = CollectionsKt.toList(appended);
                                } else {
                                    ArrayList lastThree = new ArrayList(3);
                                    for (int i8 = appendedSize - 3; i8 < appendedSize; i8++) {
                                        lastThree.add(appended.get(i8));
                                    }
                                    history = lastThree;
                                }
                            } else {
                                history = list2;
                            }
                            latencyHistory.put(str3, history);
                            i6 = i7;
                        }
                        // Indexes of servers that answered are collected and mapped back to names;
                        // unreachable servers take no further part in this round.
                        IntRange indexRange = new IntRange(0, a0.size() - 1);
                        ArrayList arrayList2 = new ArrayList();
                        Iterator it3 = indexRange.iterator();
                        while (true) {
                            IntIterator indexIterator = (IntIterator) it3;
                            if (!indexIterator.hasNext()) {
                                break;
                            }
                            Object index = indexIterator.next();
                            if (((Number) arrayList.get(((Number) index).intValue())).longValue() >= 0) {
                                arrayList2.add(index);
                            }
                        }
                        ArrayList arrayList3 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList2, 10));
                        for (Object index : arrayList2) {
                            arrayList3.add((String) a0.get(((Number) index).intValue()));
                        }
                        List reachableServers = CollectionsKt.sortedWith(arrayList3, new ServerFilter(0, dalletoVpnService));
                        // When isNetworkFast() returns true no speed tests run this round, as the
                        // log line says.
                        boolean allSlow = dalletoVpnService.allSlow();
                        if (allSlow) {
                            Log.i("DalletoVpn", "survey: no speed tests (slow line)");
                        }
                        // Leaving this labelled block early skips both the speed tests and the
                        // ranking, so list2 stays empty and no move happens.
                        speedTests:
                        {
                            // Speed tests need shouldUseAuto for this network and isNetworkFast()
                            // false; on metered data they run only on urgent rounds or every third
                            // round. Example: surveyRounds 1, 4 and 7 give (n - 1) % 3 == 0,
                            // while rounds 2 and 3 skip them.
                            if (dalletoVpnService.shouldUseAuto(isMetered2) && !allSlow && (!isMetered2 || z || (dalletoVpnService.surveyRounds - 1) % 3 == 0)) {
                                // Metered rounds take one other server and pass 1,000,000 as the
                                // third argument of measureSpeed; unmetered rounds take three and
                                // pass 3,000,000.
                                int i8 = isMetered2 ? 1 : 3;
                                long j10 = isMetered2 ? 1000000L : 3000000L;
                                String str2 = null;
                                // str2 is the first server in ServerFilter 1 order, other than the
                                // current one, that lacks a fresh speed, so each round also
                                // samples one untested server.
                                Iterator it5 = CollectionsKt.sortedWith(reachableServers, new ServerFilter(1, dalletoVpnService)).iterator();
                                while (it5.hasNext()) {
                                    String str4 = (String) it5.next();
                                    if (!Objects.equals(str4, str) && !dalletoVpnService.hasFreshSpeed(str4)) {
                                        str2 = str4;
                                        break;
                                    }
                                }
                                ArrayList otherServers = new ArrayList();
                                for (Object candidate : reachableServers) {
                                    if (!Objects.equals((String) candidate, str)) {
                                        otherServers.add(candidate);
                                    }
                                }
                                // The candidates are the current server, the first i8 other
                                // reachable servers in delay order, and str2, without duplicates.
                                List a02 = CollectionsKt.toList(CollectionsKt.toSet(CollectionsKt.plus(
                                        CollectionsKt.plus(CollectionsKt.listOf(str), CollectionsKt.take(otherServers, i8)),
                                        str2 != null ? CollectionsKt.listOf(str2) : list2)));
                                ArrayList toMeasure = new ArrayList();
                                List arrayList4 = toMeasure;
                                for (Object obj2 : a02) {
                                    String str5 = (String) obj2;
                                    ServerMeasurement speedSample2 = (ServerMeasurement) dalletoVpnService.measurements.get(str5);
                                    // A candidate is tested only if its speed is missing, zero or
                                    // older than one hour; on an urgent round the current server
                                    // is always retested.
                                    if (speedSample2 == null || speedSample2.speed <= 0.0d || currentTimeMillis - speedSample2.measuredAt > 3600000L
                                            || (z && Objects.equals(str5, str))) {
                                        toMeasure.add(obj2);
                                    }
                                }
                                // On metered data at most two tests run per round.
                                if (isMetered2) {
                                    arrayList4 = CollectionsKt.take(arrayList4, 2);
                                }
                                int i9 = 0;
                                Iterator it6 = arrayList4.iterator();
                                while (it6.hasNext()) {
                                    int i10 = i9 + 1;
                                    String str6 = (String) it6.next();
                                    // Before each test after the first the loop waits; if that
                                    // wait is cut short, the service stops, the network goes away
                                    // or the epoch changes, the labelled break skips the ranking
                                    // as well.
                                    if (i9 > 0 && !dalletoVpnService.sleepInterruptibly(1500L) || !dalletoVpnService.isActive()
                                            || dalletoVpnService.network == null || dalletoVpnService.networkEpoch.get() != i) {
                                        break speedTests;
                                    }
                                    // If an unmetered round finds the network now metered, the
                                    // remaining tests stop, but the ranking still runs on what was
                                    // measured.
                                    if (!isMetered2 && dalletoVpnService.isMetered()) {
                                        break;
                                    }
                                    if (dalletoVpnService.activeProbes.getAndIncrement() == 0) {
                                        dalletoVpnService.probeStartedAt = SystemClock.elapsedRealtime();
                                    }
                                    double doubleValue;
                                    try {
                                        Object result;
                                        try {
                                            ProbeOptions probeOptions = DalletoVpnService.probeOptions(dalletoVpnService);
                                            Integer integer = (Integer) ProxyProbeConfig.groupCounters.get("service");
                                            result = ProxyProbeConfig.measureSpeed(str6, probeOptions, j10, "service", integer != null ? integer.intValue() : 0);
                                        } catch (Throwable th) {
                                            result = new Failure(th);
                                        }
                                        // A failing test counts as 0 and is not stored, so the
                                        // older speed sample stays in place.
                                        if (result instanceof Failure) {
                                            result = 0.0d;
                                        }
                                        doubleValue = ((Number) result).doubleValue();
                                    } finally {
                                        dalletoVpnService.activeProbes.decrementAndGet();
                                    }
                                    if (doubleValue > 0.0d) {
                                        ConcurrentHashMap concurrentHashMap = dalletoVpnService.measurements;
                                        ServerMeasurement speedSample3 = (ServerMeasurement) concurrentHashMap.get(str6);
                                        // The stored speed is paired with the server's last delay,
                                        // or -1 if it has none, and stamped with the current time,
                                        // which is newer than currentTimeMillis.
                                        concurrentHashMap.put(str6, new ServerMeasurement(speedSample3 != null ? speedSample3.latency : -1L, doubleValue, System.currentTimeMillis()));
                                    }
                                    i9 = i10;
                                }
                            }
                            // Ranks are built for every server in a0 only if nothing changed; a
                            // speed is used only when measured in this round, and older ones count
                            // as 0.
                            if (dalletoVpnService.isActive() && dalletoVpnService.networkEpoch.get() == i) {
                                ArrayList arrayList5 = new ArrayList(CollectionsKt.collectionSizeOrDefault(a0, 10));
                                for (Object obj3 : a0) {
                                    String str7 = (String) obj3;
                                    ServerMeasurement speedSample4 = (ServerMeasurement) dalletoVpnService.measurements.get(str7);
                                    arrayList5.add(new MeasuredSample(str7, speedSample4 != null ? speedSample4.latency : -1L,
                                            (speedSample4 != null && speedSample4.measuredAt >= currentTimeMillis) ? speedSample4.speed : 0.0d, currentTimeMillis));
                                }
                                // lastPool is static and replaced by a new list each time rather
                                // than changed in place.
                                DalletoVpnService.measured = arrayList5;
                                // list2 becomes the reachable servers in ServerFilter 2 order;
                                // this is the only place list2 is filled, so every earlier
                                // abandonment leaves it empty.
                                list2 = CollectionsKt.sortedWith(reachableServers, new ServerFilter(2, dalletoVpnService));
                            }
                        }
                    }
                }
                // A move is considered only with a ranking, the same server as at the start, the
                // service active and the same epoch.
                if (dalletoVpnService.isActive() && !list2.isEmpty() && Objects.equals(dalletoVpnService.server, str) && dalletoVpnService.networkEpoch.get() == i) {
                    boolean z2;
                    synchronized (dalletoVpnService.routeLock) {
                        // pendingProbes unchanged under poolLock means no other pool update
                        // happened since the round began; servers then becomes the current server
                        // plus the ranking, at most six distinct entries.
                        z2 = dalletoVpnService.poolGeneration.get() == i2;
                        if (z2) {
                            dalletoVpnService.route = CollectionsKt.take(CollectionsKt.toList(CollectionsKt.toSet(CollectionsKt.plus(CollectionsKt.listOf(str), list2))), 6);
                        }
                    }
                    if (!z2) {
                        continue;
                    }
                    // z3 picks the target by speed when auto mode applies and isNetworkFast() is
                    // false; otherwise latency decides.
                    boolean z3 = dalletoVpnService.shouldUseAuto(isMetered2) && !dalletoVpnService.allSlow();
                    // A listed server outside the pool is left for the first pool server.
                    String str8 = null;
                    if (dalletoVpnService.options.localExitServers.contains(str) && !dalletoVpnService.pool.contains(str)) {
                        for (Object candidate : list2) {
                            if (dalletoVpnService.pool.contains((String) candidate)) {
                                str8 = (String) candidate;
                                break;
                            }
                        }
                    }
                    String str10;
                    if (str8 == null) {
                        String found = null;
                        // In speed mode the target is the first ranked server that is either the
                        // current one or has a fresh speed.
                        if (z3) {
                            for (Object candidate : list2) {
                                String server = (String) candidate;
                                if (Objects.equals(server, str) || dalletoVpnService.hasFreshSpeed(server)) {
                                    found = server;
                                    break;
                                }
                            }
                        } else {
                            // Server with the lowest known delay.
                            Iterator it = list2.iterator();
                            if (it.hasNext()) {
                                found = (String) it.next();
                                if (it.hasNext()) {
                                    Long firstLatency = dalletoVpnService.latencyOf(found);
                                    // A server with no known latency counts as Long.MAX_VALUE, and
                                    // ties keep the earlier server, since only a strictly smaller
                                    // value replaces it.
                                    long bestLatency = firstLatency != null ? firstLatency.longValue() : Long.MAX_VALUE;
                                    do {
                                        String server = (String) it.next();
                                        Long latency = dalletoVpnService.latencyOf(server);
                                        long latencyValue = latency != null ? latency.longValue() : Long.MAX_VALUE;
                                        if (bestLatency > latencyValue) {
                                            found = server;
                                            bestLatency = latencyValue;
                                        }
                                    } while (it.hasNext());
                                }
                            }
                        }
                        // If nothing qualifies, the target is the current server, which means no
                        // move.
                        str10 = found != null ? found : str;
                    } else {
                        str10 = str8;
                    }
                    double d2;
                    // A listed server outside the pool always moves, since its ratio is set to
                    // Double.MAX_VALUE.
                    if (str8 != null) {
                        d2 = Double.MAX_VALUE;
                    } else if (!z3) {
                        // Latency ratio: the current latency, falling back to statusProbeLatency
                        // when positive, over the target's. It is set only if the target is at
                        // least 300 ms faster and at most half the current latency, else it stays
                        // 0. Example: 900 vs 250 gives 650 ≥ 300 and 900 ≥ 500, so the ratio is
                        // 3.6; 400 vs 150 differs by only 250, ratio 0.
                        Long latencyOf = dalletoVpnService.latencyOf(str);
                        if (latencyOf == null) {
                            long probeLatency = DalletoVpnService.lastLatency;
                            latencyOf = probeLatency > 0 ? Long.valueOf(probeLatency) : null;
                        }
                        d2 = 0.0d;
                        if (latencyOf != null) {
                            long longValue2 = latencyOf.longValue();
                            Long latencyOf2 = dalletoVpnService.latencyOf(str10);
                            if (latencyOf2 != null) {
                                long longValue3 = latencyOf2.longValue();
                                if (longValue2 - longValue3 >= 300L && longValue2 >= longValue3 * 2L) {
                                    double d3 = (double) longValue2;
                                    // Clamping to 1 keeps a reported 0 ms latency from dividing by
                                    // zero.
                                    if (longValue3 < 1) {
                                        longValue3 = 1;
                                    }
                                    d2 = d3 / ((double) longValue3);
                                }
                            }
                        }
                    } else {
                        // In speed mode the ratio is expectedCost (a time, lower is better) of the
                        // current server divided by that of the target.
                        d2 = dalletoVpnService.expectedCost(str) / dalletoVpnService.expectedCost(str10);
                    }
                    // The running core can switch to the server without a restart.
                    boolean z4 = dalletoVpnService.balancerTargets.containsKey(str10) && dalletoVpnService.configLevel == dalletoVpnService.options.bypassLevel
                            && dalletoVpnService.failedSwapGeneration != dalletoVpnService.configGeneration.get();
                    // A move needs a different target and a ratio above 1.2 when the core can
                    // switch live, or above 1.5 when a restart is needed; a ratio of 1.3, for
                    // example, moves only in core.
                    boolean z5 = !str10.equals(str) && d2 > (z4 ? 1.2d : 1.5d);
                    Log.i("DalletoVpn", "survey: ratio " + String.format(Locale.ROOT, "%.2f", Arrays.copyOf(new Object[]{Double.valueOf(d2)}, 1))
                            + (str10.equals(str) ? ", stays" : z4 ? ", in core" : ", needs restart"));
                    // An urgent round that finds a target worth moving to resets the urgent
                    // backoff to 10 min.
                    if (z && z5) {
                        dalletoVpnService.refreshIntervalMs = 600000L;
                    }
                    // With no target worth moving to, pendingTarget is cleared, so a weaker win must
                    // again repeat before it can move.
                    if (!z5) {
                        dalletoVpnService.pendingTarget = null;
                        continue;
                    }
                    // A strong win, above 2.0 live or 3.0 with a restart, moves at once; a weaker
                    // one must win twice in a row for the same target, and not before lastRefresh.
                    // Example: ratio 1.8 needing a restart records the target in pendingTarget and
                    // waits for the next round.
                    boolean z6 = d2 > (z4 ? 2.0d : 3.0d);
                    if (!z6 && (!Objects.equals(dalletoVpnService.pendingTarget, str10) || SystemClock.elapsedRealtime() < dalletoVpnService.weakMoveAfter)) {
                        Log.i("DalletoVpn", "survey: waits for a second win");
                        dalletoVpnService.pendingTarget = str10;
                        continue;
                    }
                    boolean z7;
                    // z7 marks a strong win while the current server's last measured speed is
                    // above 0 but under 1, which lets the move proceed even while hasTraffic() is
                    // true.
                    if (z6) {
                        ServerMeasurement currentSample = (ServerMeasurement) dalletoVpnService.measurements.get(str);
                        double currentMbps = currentSample != null ? currentSample.speed : 0.0d;
                        z7 = currentMbps > 0.0d && currentMbps < 1.0d;
                    } else {
                        z7 = false;
                    }
                    long elapsedRealtime4 = SystemClock.elapsedRealtime();
                    // Counts the entries in switchTimes newer than 60 s; two or more keep the
                    // current server.
                    ConcurrentLinkedDeque concurrentLinkedDeque = dalletoVpnService.switchTimes;
                    int recentSwitches = 0;
                    if (!concurrentLinkedDeque.isEmpty()) {
                        for (Object switchTime : concurrentLinkedDeque) {
                            if (elapsedRealtime4 - ((Long) switchTime).longValue() < 60000L && ++recentSwitches < 0) {
                                throw new ArithmeticException("Count overflow has happened.");
                            }
                        }
                    }
                    String str11;
                    // The move is also dropped if the tunnel changed during the round, and a
                    // restart move waits while hasTraffic() is true unless z7 holds.
                    if (recentSwitches >= 2) {
                        str11 = "recent switches";
                    } else if (Objects.equals(dalletoVpnService.server, str) && DalletoVpnService.state == VpnState.CONNECTED) {
                        if (!z4 && !z7 && dalletoVpnService.hasTraffic()) {
                            str11 = "busy";
                        } else {
                            str11 = null;
                        }
                    } else {
                        str11 = "tunnel changed";
                    }
                    if (str11 != null) {
                        Log.i("DalletoVpn", "survey: stays, ".concat(str11));
                        continue;
                    }
                    dalletoVpnService.pendingTarget = null;
                    DalletoVpnService dalletoVpnService13 = DalletoVpnService.current;
                    VpnUtilKt.appendLog("Нашёл сервер быстрее: ".concat(UrlLabeler.buildLabel(str10)));
                    // busyCount stays raised during the move so the watchdog's lighter-level
                    // attempt does not start a core at the same time.
                    dalletoVpnService.busyCount.incrementAndGet();
                    boolean moved;
                    try {
                        if (z4) {
                            moved = dalletoVpnService.switchSeamless(str10, str, false);
                        } else if (!dalletoVpnService.switchTo(6000, str10)) {
                            dalletoVpnService.switchTo(6000, str);
                            moved = false;
                        } else {
                            moved = true;
                        }
                    } finally {
                        dalletoVpnService.busyCount.decrementAndGet();
                    }
                    Log.i("DalletoVpn", "survey: ".concat(!moved ? "move failed" : z4 ? "moved in core" : "moved with restart"));
                    // lastRefresh holds off weaker second-win moves for 15 min after a live move
                    // or 60 min after a restart move, whether or not the move worked.
                    dalletoVpnService.weakMoveAfter = SystemClock.elapsedRealtime() + (z4 ? 900000L : 3600000L);
                }
            } else {
                // While surveys are off this is reported every 5 s; a false sleep return ends the
                // method.
                dalletoVpnService.reportSkipped("off", "Опрос серверов выключен: «Искать сервер быстрее» — Выкл", "the search for a faster server is off");
                if (!dalletoVpnService.sleepInterruptibly(5000L)) {
                    break;
                }
            }
        }
        return Unit.INSTANCE;
    }
}
