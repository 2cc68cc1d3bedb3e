/*
 * Runs the long-lived background loops of the VPN service, choosing one by state: a tunnel
 * watchdog (0), a background sync scheduler (1), a server survey that can move to a faster server
 * (2), a traffic counter that refreshes the notification (3), and a periodic speed check of the
 * current server (any other value). Every loop runs while the service's running flag is set and
 * each sleepInterruptibly call returns true; a false return ends the loop. The loops share state
 * through fields of DalletoVpnService. The speed check sets wantsBetterServer, which the survey turns into
 * an urgent round. The traffic loop keeps interactiveSince, which the survey reads for its unlock
 * grace period. activeProbes, busyCount, networkEpoch and configGeneration let each loop see
 * whether another loop or a network change touched the tunnel meanwhile.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;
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
                int silentRounds = 0;
                // The watchdog polls every 800 ms while the shared state is CHECKING, so a new
                // tunnel is confirmed quickly, and otherwise at checkInterval(); silentRounds counts
                // consecutive rounds in which even the region probes failed.
                while (service.running && service.sleepInterruptibly(DalletoVpnService.state == VpnState.CHECKING ? 800L : service.checkInterval())) {
                    // No check is made without an active network or while isBusy() is true, so a
                    // probe, core restart or app speed test never counts as a failure.
                    if (service.network != null && !service.isBusy()) {
                        String tunnelServer = service.server;
                        // tunnelServer and configGeneration are captured before probing so sameTunnel
                        // can later tell whether another loop swapped or restarted the tunnel
                        // during the slow checks; a failure is blamed on the server only while it
                        // still reports the same tunnel.
                        int generation = service.configGeneration.get();
                        SameTunnelCheck sameTunnel = new SameTunnelCheck(generation, service, tunnelServer);
                        ConcurrentLinkedDeque window = service.samples;
                        // Deadlines rise from 5000 to 10000 ms once slowLine marks the line as
                        // slow; each outcome goes into samples, a window of the newest six
                        // results, and the loop trims from the front, so after a seventh check the
                        // oldest one is dropped.
                        if (DalletoVpnService.probeDefault(service, service.slowLine ? 10000 : 5000, 2)) {
                            window.addLast(Boolean.TRUE);
                            while (window.size() > 6) {
                                window.pollFirst();
                            }
                            service.checkLineLatency();
                            if (DalletoVpnService.state != VpnState.CONNECTED) {
                                service.setState(VpnState.CONNECTED);
                            }
                            int level = service.configLevel;
                            // Try to run with a lighter bypass level than the current one.
                            if (level > service.minBypassLevel && SystemClock.elapsedRealtime() >= service.bypassHoldUntil) {
                                service.bypassHoldUntil = SystemClock.elapsedRealtime() + 180000L;
                                String server = service.server;
                                // Skipped while recovering is set, which this loop does only
                                // around teardown, and while busyCount shows that a core start or
                                // server move is in progress.
                                if (server != null && !service.recovering && service.busyCount.get() <= 0) {
                                    // activeProbes counts probes running in any loop;
                                    // probeStartedAt records when the first of an overlapping
                                    // group began.
                                    if (service.activeProbes.getAndIncrement() == 0) {
                                        service.probeStartedAt = SystemClock.elapsedRealtime();
                                    }
                                    long delay;
                                    try {
                                        Object result;
                                        try {
                                            // One delay probe of the current server at the minimum
                                            // bypass level, with 10 instead of 4 as the second
                                            // argument on a slow line; a thrown error, a failure
                                            // result or an empty list all become -1, meaning no
                                            // answer.
                                            result = ProxyProbeConfig.pingAll(CollectionsKt.listOf(server), service.slowLine ? Math.max(4, 10) : 4,
                                                    new ProbeOptions(service.minBypassLevel, service.options.fingerprint,
                                                            service.options.muxEnabled, service.options.noise));
                                        } catch (Throwable th) {
                                            result = new Failure(th);
                                        }
                                        if (result instanceof Failure) {
                                            result = null;
                                        }
                                        List delays = (List) result;
                                        Long firstDelay = delays != null ? (Long) CollectionsKt.firstOrNull(delays) : null;
                                        delay = firstDelay != null ? firstDelay.longValue() : -1L;
                                    } finally {
                                        // The decrement sits in finally, so a throwing probe
                                        // cannot leave activeProbes stuck above zero.
                                        service.activeProbes.decrementAndGet();
                                    }
                                    // The lighter level is applied only if the probe answered and
                                    // nothing changed meanwhile: the service is active, still on
                                    // the same server, the core still runs at level level, and
                                    // hasTraffic() is false, so no flowing traffic is cut by the
                                    // restart.
                                    if (delay >= 0 && service.isActive() && Objects.equals(service.server, server)
                                            && service.configLevel == level && !service.hasTraffic()) {
                                        // options is replaced by a copy under optionsLock, so
                                        // readers see either the old or the new object; the copy
                                        // receives minBypassLevel where the revert below passes
                                        // level.
                                        synchronized (service.optionsLock) {
                                            VpnOptions old = service.options;
                                            service.options = VpnOptions.copy(old, service.minBypassLevel, 0, 0, false, false, null, null, null, null, 16777211);
                                        }
                                        // busyCount stays raised during the restart so the other
                                        // loops hold back, and the finally block lowers it even if
                                        // the check throws.
                                        service.busyCount.incrementAndGet();
                                        boolean restarted;
                                        try {
                                            Object startResult;
                                            try {
                                                service.startCore(server);
                                                startResult = Unit.INSTANCE;
                                            } catch (Throwable th) {
                                                startResult = new Failure(th);
                                            }
                                            // The restart counts as working only if startCore did
                                            // not throw, an 800 ms settle sleep was not cut short,
                                            // and a tunnel check with arguments 0 and 3 passed.
                                            restarted = !(startResult instanceof Failure) && service.sleepInterruptibly(800L)
                                                    && DalletoVpnService.probeDefault(service, 0, 3);
                                        } finally {
                                            service.busyCount.decrementAndGet();
                                        }
                                        if (restarted && service.isActive()) {
                                            VpnUtilKt.appendLog(service.minBypassLevel == 0 ? "Обход блокировок больше не нужен" : "Обход блокировок ослаблен");
                                            service.setState(VpnState.CONNECTED);
                                        } else {
                                            // The lighter level did not work: go back to the previous one.
                                            synchronized (service.optionsLock) {
                                                // level is restored in options under the same lock;
                                                // the core is then restarted again only if the
                                                // service is still active, a failure of that restart
                                                // is swallowed, and the next watchdog round sees its
                                                // outcome.
                                                VpnOptions old = service.options;
                                                service.options = VpnOptions.copy(old, level, 0, 0, false, false, null, null, null, null, 16777211);
                                            }
                                            if (service.isActive()) {
                                                service.busyCount.incrementAndGet();
                                                try {
                                                    service.startCore(server);
                                                } catch (Throwable th2) {
                                                }
                                                service.busyCount.decrementAndGet();
                                            }
                                        }
                                    }
                                }
                            }
                            // A passing check resets the silent-network counter before the next
                            // round.
                            silentRounds = 0;
                            continue;
                        }
                        // Every failed check lands here; the steps below retry and classify the
                        // failure before the tunnel is torn down.
                        window.addLast(Boolean.FALSE);
                        while (window.size() > 6) {
                            window.pollFirst();
                        }
                        // probeError is copied now because retryAnswered below can overwrite
                        // it, and both messages go into failureSummary.
                        String firstError = service.probeError;
                        // After a 500 ms pause the preconditions are checked again, and the whole
                        // failure path is dropped if the network went away, traffic went idle or
                        // someone else changed the tunnel.
                        if (service.sleepInterruptibly(500L) && service.network != null && !service.isBusy()
                                && sameTunnel.invoke()) {
                            boolean retryAnswered = service.probe(service.slowLine ? 10000 : 5000, "https://cp.cloudflare.com/generate_204");
                            // The second probe answered, so the failure is taken as a blip unless
                            // at least three of the last six samples are failures. Example: true,
                            // false, true, true, true, false holds two failures and the loop
                            // simply continues, while a third failure logs an intermittent server
                            // and falls through.
                            if (retryAnswered) {
                                int failedChecks = 0;
                                if (!window.isEmpty()) {
                                    for (Object sample : window) {
                                        // Counts the false entries in the sample window.
                                        if (!((Boolean) sample).booleanValue() && ++failedChecks < 0) {
                                            throw new ArithmeticException("Count overflow has happened.");
                                        }
                                    }
                                }
                                if (failedChecks < 3) {
                                    continue;
                                }
                                VpnUtilKt.appendLog("Сервер работает с перебоями");
                            }
                            // failureSummary joins the first error with either the answered marker
                            // or the retry's error, for the log lines below.
                            String failureSummary = "проверка: " + firstError + ", повтор: " + (retryAnswered ? "ответил" : service.probeError);
                            // While fewer than three consecutive rounds found the network silent,
                            // the region probe URLs are tried first to tell a dead network from a
                            // dead server; from the third silent round on, this step is skipped
                            // and the server is blamed.
                            if (silentRounds < 3) {
                                long probeStart = SystemClock.elapsedRealtime();
                                // Tries both URL lists with a 2500 ms limit and succeeds if any of
                                // them answers.
                                boolean reachable = RegionProbe.checkReachable(CollectionsKt.plus(RegionProbe.domesticTargets, RegionProbe.foreignTargets), 2500, new PromiseCallback(9, service));
                                if (reachable) {
                                    // The line is marked slow when the region probe took over 1500
                                    // ms or bestLatency is above 2000 ms. Example: a 1700 ms
                                    // answer sets slowLine and doubles later deadlines; the log
                                    // line fires only when the flag flips.
                                    boolean slow = SystemClock.elapsedRealtime() - probeStart > 1500L || service.bestLatency > 2000L;
                                    if (slow != service.slowLine) {
                                        Log.i("DalletoVpn", "watch: line ".concat(slow ? "slow, longer deadlines" : "quick again"));
                                    }
                                    service.slowLine = slow;
                                }
                                // Nothing answered, so the network is suspected rather than the
                                // server: silentRounds grows, the state becomes WAITING_NETWORK and the
                                // tunnel is kept. Three such rounds in a row make silentRounds 3, and the
                                // next failing round goes straight on toward teardown.
                                if (!reachable) {
                                    silentRounds++;
                                    Log.i("DalletoVpn", "watch: network silent (" + failureSummary + ")");
                                    if (DalletoVpnService.state != VpnState.WAITING_NETWORK) {
                                        service.setState(VpnState.WAITING_NETWORK);
                                    }
                                    continue;
                                }
                            }
                            if (!service.isBusy() && sameTunnel.invoke()) {
                                // On a slow line where the retry also failed, one more tunnel
                                // check with a 10000 ms deadline has the last word; if it passes,
                                // the connection is treated as healthy.
                                if (service.slowLine && !retryAnswered && DalletoVpnService.probeDefault(service, 10000, 2)) {
                                    Log.i("DalletoVpn", "watch: slow line, the third check answered");
                                    service.checkLineLatency();
                                    if (DalletoVpnService.state != VpnState.CONNECTED) {
                                        service.setState(VpnState.CONNECTED);
                                    }
                                    continue;
                                }
                                // Checked again right before teardown, because the steps above can
                                // take tens of seconds.
                                if (!service.isBusy() && sameTunnel.invoke()) {
                                    // Clearing samples makes the next tunnel start with an empty
                                    // window.
                                    service.samples.clear();
                                    Log.i("DalletoVpn", "watch: server failed (" + failureSummary + ")");
                                    VpnUtilKt.appendLog("Нет трафика через " + UrlLabeler.buildLabel(service.server) + " (" + failureSummary + ")");
                                    String failedServer = service.server;
                                    if (failedServer != null) {
                                        // Adds one to a per-server failure count in the static
                                        // failures map, starting a new entry at 1; the map is
                                        // locked because every instance shares it.
                                        HashMap counts = DalletoVpnService.failures;
                                        synchronized (counts) {
                                            Integer count = (Integer) counts.get(failedServer);
                                            counts.put(failedServer, Integer.valueOf((count != null ? count.intValue() : 0) + 1));
                                        }
                                    }
                                    // recovering stays true during teardown so the
                                    // lighter-level attempt above is not started on a tunnel that
                                    // is going away, and finally clears it even if teardown
                                    // throws.
                                    service.recovering = true;
                                    try {
                                        service.recover();
                                    } finally {
                                        service.recovering = false;
                                    }
                                    silentRounds = 0;
                                }
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                // Periodic background sync.
                // The first sync is due 180 s after the loop starts, later timed syncs follow
                // every 3,600,000 ms, and the loop wakes every 15 s to check its three triggers.
                long loopStart = SystemClock.elapsedRealtime();
                long nextTimedSync = loopStart + 180000L;
                boolean firstSync = true;
                while (service.running && service.sleepInterruptibly(15000L)) {
                    long now = SystemClock.elapsedRealtime();
                    long networkSyncAt = service.networkSyncAt;
                    // networkSyncAt holds an elapsedRealtime deadline for a requested sync and is
                    // honoured only while CONNECTED. If requestBackgroundSync refuses, the
                    // deadline moves to 900,000 ms after lastSyncAt; if it accepts, the
                    // deadline is cleared.
                    if (networkSyncAt > 0 && now >= networkSyncAt && DalletoVpnService.state == VpnState.CONNECTED) {
                        if (!service.requestBackgroundSync(true, false)) {
                            service.networkSyncAt = service.lastSyncAt.get() + 900000L;
                            continue;
                        }
                        service.networkSyncAt = 0L;
                    } else {
                        // The hourly timer: firstSync is true only for the first call, and the
                        // next run is one hour later whatever the call returned.
                        if (now >= nextTimedSync) {
                            service.requestBackgroundSync(firstSync, false);
                            nextTimedSync = now + 3600000L;
                            firstSync = false;
                            continue;
                        }
                        // nextSyncAt is static and compared with wall-clock time, not
                        // elapsedRealtime; it is cleared once a sync is accepted.
                        long nextSyncAt = DalletoVpnService.nextSyncAt;
                        if (nextSyncAt <= 0 || System.currentTimeMillis() < nextSyncAt || DalletoVpnService.state != VpnState.CONNECTED
                                || !service.requestBackgroundSync(false, false)) {
                            continue;
                        }
                        DalletoVpnService.nextSyncAt = 0L;
                    }
                    // Any accepted sync from the first or third trigger also pushes the hourly
                    // timer a full hour ahead.
                    nextTimedSync = now + 3600000L;
                }
                return Unit.INSTANCE;
            }
            case 2:
                return surveyServers();
            case 3: {
                // Traffic counter and notification update.
                // The byte counters cover this app's uid only, and the first reading is the
                // baseline, so traffic from before the loop started is never counted.
                int myUid = android.os.Process.myUid();
                long uidRxBytes = TrafficStats.getUidRxBytes(myUid);
                long uidTxBytes = TrafficStats.getUidTxBytes(myUid);
                while (service.running && service.sleepInterruptibly(3000L)) {
                    long uidRxBytesNow = TrafficStats.getUidRxBytes(myUid);
                    long uidTxBytesNow = TrafficStats.getUidTxBytes(myUid);
                    // A delta below zero, as after a reset of the system counters, is clamped to 0
                    // so the stored total never shrinks. Example: rx going from 1,000,000 to
                    // 1,600,000 gives rxDelta = 600,000 for one 3 s tick.
                    long rxDelta = uidRxBytesNow - uidRxBytes;
                    if (rxDelta < 0) {
                        rxDelta = 0;
                    }
                    long txDelta = uidTxBytesNow - uidTxBytes;
                    if (txDelta < 0) {
                        txDelta = 0;
                    }
                    long tickBytes = rxDelta + txDelta;
                    if (tickBytes > 0) {
                        // The total kept under trafficDayKey(0) in the private preferences
                        // "dalleto.traffic" grows by the tick's bytes; apply() writes
                        // asynchronously, and a zero tick writes nothing.
                        SharedPreferences sharedPreferences = service.getSharedPreferences("dalleto.traffic", Context.MODE_PRIVATE);
                        sharedPreferences.edit().putLong(VpnUtilKt.trafficDayKey(0), sharedPreferences.getLong(VpnUtilKt.trafficDayKey(0), 0L) + tickBytes).apply();
                    }
                    boolean isInteractive = service.getSystemService(PowerManager.class).isInteractive();
                    // interactiveSince is 0 while the screen is off and holds the elapsedRealtime
                    // of the first tick that saw it on; since ticks come every 3 s, the mark can
                    // trail the real unlock by up to 3 s.
                    service.interactiveSince = !isInteractive ? 0L : service.interactiveSince == 0 ? SystemClock.elapsedRealtime() : service.interactiveSince;
                    // The notification is rebuilt only while connected with the screen on, with
                    // the raw byte deltas of the tick passed to formatMbps; id 1 is reused, so
                    // each update replaces the last.
                    if (DalletoVpnService.state == VpnState.CONNECTED && isInteractive) {
                        String text = service.localized("Подключено", "Connected") + " · ↓ " + DalletoVpnService.formatMbps(rxDelta) + " ↑ " + DalletoVpnService.formatMbps(txDelta);
                        service.getSystemService(NotificationManager.class).notify(1, service.buildNotification(text));
                    }
                    // This tick's readings become the baseline of the next one.
                    uidRxBytes = uidRxBytesNow;
                    uidTxBytes = uidTxBytesNow;
                }
                return Unit.INSTANCE;
            }
            default: {
                // Background speed check of the current server; raises an urgent survey when it drops.
                // lastTestAt is the start of the last speed test, first the loop start; the
                // loop wakes every 2 min.
                long lastTestAt = SystemClock.elapsedRealtime();
                while (service.running && service.sleepInterruptibly(120000L)) {
                    boolean isMetered = service.isMetered();
                    // On a metered network a test runs at most once per 10 min from that mark;
                    // unmetered networks are limited only by the 2 min wake-up.
                    if (isMetered && SystemClock.elapsedRealtime() - lastTestAt < 600000L) {
                        continue;
                    }
                    String server = service.server;
                    if (server == null) {
                        continue;
                    }
                    // surveyNetworks "auto" allows tests on any network and "wifi" only on
                    // unmetered ones; any other value turns them off.
                    boolean allowed = service.options.surveyNetworks.equals("auto") || (service.options.surveyNetworks.equals("wifi") && !isMetered);
                    boolean isInteractive = service.getSystemService(PowerManager.class).isInteractive();
                    // A test needs all of: the mode allows it, the screen is on, the pool is not
                    // empty, surveys are enabled, no slow line, allSlow() false, CONNECTED
                    // with a network, traffic not idle, and hasTraffic() false.
                    if (allowed && isInteractive && !service.pool.isEmpty() && service.options.fasterSearch > 0 && !service.slowLine
                            && !service.allSlow() && DalletoVpnService.state == VpnState.CONNECTED && service.network != null
                            && !service.isBusy() && !service.hasTraffic()) {
                        // The mark is taken before testing, so a slow or failing test still spaces
                        // out the next one.
                        lastTestAt = SystemClock.elapsedRealtime();
                        // networkEpoch is captured so a result taken across a network change is
                        // dropped below.
                        int epoch = service.networkEpoch.get();
                        if (service.activeProbes.getAndIncrement() == 0) {
                            service.probeStartedAt = SystemClock.elapsedRealtime();
                        }
                        double speed;
                        try {
                            Integer integer = (Integer) ProxyProbeConfig.groupCounters.get("service");
                            speed = ProxyProbeConfig.measureSpeed(server, DalletoVpnService.probeOptions(service), 300000L, "service", integer != null ? integer.intValue() : 0);
                        } finally {
                            service.activeProbes.decrementAndGet();
                        }
                        // The result counts only if the epoch is unchanged, the speed is positive
                        // and the service is still on the same server.
                        if (service.networkEpoch.get() == epoch && !(speed <= 0.0) && Objects.equals(service.server, server)) {
                            boolean dropped;
                            // A drop is a reading under 1 or under a quarter of lastSpeed, judged
                            // on the raw reading: with lastSpeed 20, a reading of 4 is below 5 and
                            // counts.
                            if (!(speed < 1.0)) {
                                double lastSpeed = service.lastSpeed;
                                dropped = lastSpeed > 0.0 && speed < lastSpeed / 4.0;
                            } else {
                                dropped = true;
                            }
                            // lastSpeed is a moving average giving the new reading weight 0.3; in
                            // the example it becomes 4 × 0.3 + 20 × 0.7 = 15.2, and the first
                            // reading is stored as it is.
                            double previousSpeed = service.lastSpeed;
                            if (!(previousSpeed <= 0.0)) {
                                speed = (speed * 0.3d) + (previousSpeed * 0.7d);
                            }
                            service.lastSpeed = speed;
                            // A drop raises wantsBetterServer only after slowUntil, which the survey
                            // pushes forward on each urgent round; the survey's one-second wait
                            // loop picks up and clears the flag.
                            if (dropped && SystemClock.elapsedRealtime() >= service.slowUntil) {
                                VpnUtilKt.appendLog("Скорость упала, ищу сервер лучше");
                                service.wantsBetterServer = true;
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
        while (service.running) {
            if (service.options.fasterSearch > 0) {
                // The wait starts fresh on each pass, so an interval of 5 min means 5 min after
                // the previous pass ended, checked once a second.
                long waitStart = SystemClock.elapsedRealtime();
                SurveyTrigger surveyTrigger;
                while (true) {
                    // Reaching the interval, or the setting being turned off during the wait, ends
                    // the wait as TIMER; the second case is caught below and leads to the off
                    // branch.
                    if (service.options.fasterSearch <= 0 || SystemClock.elapsedRealtime() >= service.options.fasterSearch * 60000L + waitStart) {
                        surveyTrigger = SurveyTrigger.TIMER;
                        break;
                    }
                    // A false return from the sleep leaves the trigger null, which ends the whole
                    // method.
                    if (!service.sleepInterruptibly(1000L)) {
                        surveyTrigger = null;
                        break;
                    }
                    // wantsBetterServer, set by the speed check loop, is cleared here so one drop yields
                    // one urgent round.
                    if (service.wantsBetterServer) {
                        service.wantsBetterServer = false;
                        surveyTrigger = SurveyTrigger.URGENT;
                        break;
                    }
                    // nextSurveyAt is a deadline for a network-triggered survey and is cleared when
                    // used.
                    long surveyAt = service.nextSurveyAt;
                    if (surveyAt > 0 && SystemClock.elapsedRealtime() >= surveyAt) {
                        service.nextSurveyAt = 0L;
                        surveyTrigger = SurveyTrigger.NETWORK;
                        break;
                    }
                }
                if (surveyTrigger == null) {
                    break;
                }
                if (service.options.fasterSearch <= 0) {
                    continue;
                }
                boolean urgent = surveyTrigger == SurveyTrigger.URGENT;
                String current = service.server;
                // A survey needs a server, the CONNECTED state and an active network; current keeps
                // the server at this moment so later steps can spot a swap.
                if (current == null || DalletoVpnService.state != VpnState.CONNECTED || service.network == null) {
                    DalletoVpnService.postponeSurvey(surveyTrigger, service, "not connected");
                    continue;
                }
                boolean meteredBefore = service.isMetered();
                long checkedAt = SystemClock.elapsedRealtime();
                long lastRound = service.surveyStartedAt;
                long lastMeteredRound = service.meteredSurveyAt;
                SurveyPause surveyPause = null;
                // On metered networks rounds are rationed by trigger ordinal: ordinal 0 waits one
                // hour after surveyStartedAt, the last round start, and ordinals 1 and 2 wait 15 min
                // after meteredSurveyAt, the last round started on metered data. A mark of 0 never
                // blocks. Example: 40 min after the last round, an ordinal-0 trigger is skipped
                // with 40 min in the detail.
                if (meteredBefore) {
                    int ordinal = surveyTrigger.ordinal();
                    if (ordinal == 0) {
                        if (lastRound > 0) {
                            long sinceRound = checkedAt - lastRound;
                            if (sinceRound < 3600000L) {
                                surveyPause = new SurveyPause("metered timer", "mobile data, " + (sinceRound / 60000L) + " min since the last survey");
                            }
                        }
                    } else if (ordinal == 1) {
                        if (lastMeteredRound > 0) {
                            long sinceMeteredRound = checkedAt - lastMeteredRound;
                            if (sinceMeteredRound < 900000L) {
                                surveyPause = new SurveyPause("metered urgent", "slow-server alarm on mobile data, " + (sinceMeteredRound / 60000L) + " min since the last survey there");
                            }
                        }
                    } else if (ordinal == 2) {
                        if (lastMeteredRound > 0) {
                            long sinceMeteredRound = checkedAt - lastMeteredRound;
                            if (sinceMeteredRound < 900000L) {
                                surveyPause = new SurveyPause("metered network", "new mobile network, " + (sinceMeteredRound / 60000L) + " min since the last survey there");
                            }
                        }
                    } else {
                        // No other trigger exists.
                        throw new NoWhenBranchMatchedException();
                    }
                }
                if (surveyPause != null) {
                    service.reportSkipped(surveyPause.tag, null, surveyPause.detail);
                    continue;
                }
                // With an empty pool there is nowhere to move, so latency and speed tracking are
                // reset and the pass is reported as skipped.
                if (service.pool.isEmpty()) {
                    service.bestLatency = -1L;
                    service.slowStreak = 0;
                    service.lastSpeed = 0.0d;
                    service.reportSkipped("no pool", "Опрос серверов не идёт: сервер выбран вручную или автопереключение выключено", "nowhere to move: a hand-picked server or auto-switch off");
                    continue;
                }
                // Rounds only run while the screen is on; otherwise the trigger is postponed.
                if (!service.getSystemService(PowerManager.class).isInteractive()) {
                    DalletoVpnService.postponeSurvey(surveyTrigger, service, "screen off");
                    continue;
                }
                // Give the user a minute after unlocking before probing.
                long unlockedAt = service.interactiveSince;
                // If the unlock was 20 s ago, sinceUnlock is 20000 and the loop sleeps the
                // other 40 s; a mark of 0, meaning no screen-on tick yet, gives 0 and a full wait.
                long sinceUnlock = unlockedAt == 0 ? 0L : SystemClock.elapsedRealtime() - unlockedAt;
                if (sinceUnlock < 60000L) {
                    if (!service.sleepInterruptibly(60000L - sinceUnlock)) {
                        break;
                    }
                    long stillUnlockedAt = service.interactiveSince;
                    // After the wait everything is checked again: the screen still on, on for a
                    // full minute, the same server and still connected; otherwise the survey is
                    // postponed.
                    if (!service.getSystemService(PowerManager.class).isInteractive() || stillUnlockedAt == 0 || SystemClock.elapsedRealtime() - stillUnlockedAt < 60000L
                            || !Objects.equals(service.server, current) || DalletoVpnService.state != VpnState.CONNECTED) {
                        DalletoVpnService.postponeSurvey(surveyTrigger, service, "just unlocked");
                        continue;
                    }
                }
                // An urgent round must not come before slowUntil; the detail states the seconds
                // still left.
                if (urgent && SystemClock.elapsedRealtime() < service.slowUntil) {
                    service.reportSkipped("urgent", null, "slow-network alarm, answered "
                            + (service.slowUntil - SystemClock.elapsedRealtime()) / 1000L + " s too early");
                    continue;
                }
                // While hasTraffic() is true the survey is postponed so it does not compete with
                // that traffic.
                if (service.hasTraffic()) {
                    DalletoVpnService.postponeSurvey(surveyTrigger, service, "busy");
                    continue;
                }
                // From here the round counts: surveyRounds drives the every-third-round rule for
                // metered speed tests, and surveyStartedAt feeds the metered timer rule.
                service.surveyRounds++;
                service.skipReason = "";
                service.surveyStartedAt = SystemClock.elapsedRealtime();
                // Each urgent round blocks further urgent rounds for refreshIntervalMs and then
                // doubles it, capped at 4,800,000 ms. Example: at 600,000 the next urgent round
                // waits 10 min and the interval becomes 1,200,000; it drops back to 600,000 when
                // an urgent round finds a server worth moving to.
                if (urgent) {
                    service.slowUntil = SystemClock.elapsedRealtime() + service.refreshIntervalMs;
                    long nextInterval = service.refreshIntervalMs * 2;
                    if (nextInterval > 4800000L) {
                        nextInterval = 4800000L;
                    }
                    service.refreshIntervalMs = nextInterval;
                    service.bestLatency = -1L;
                    service.slowStreak = 0;
                    service.lastSpeed = 0.0d;
                }
                // networkEpoch and poolGeneration are captured so results gathered under another
                // network, or after another pool change, are thrown away before they touch state.
                int epoch = service.networkEpoch.get();
                int poolGenerationAtStart = service.poolGeneration.get();
                boolean roundMetered = service.isMetered();
                // meteredSurveyAt marks rounds started on metered data, for the 15 min rule above.
                if (roundMetered) {
                    service.meteredSurveyAt = SystemClock.elapsedRealtime();
                }
                List ranking = CollectionsKt.emptyList();
                // servers is built from the current server followed by the pool and passed through a
                // set to drop duplicates; delays are later matched to it by position.
                List servers = CollectionsKt.toList(CollectionsKt.toSet(CollectionsKt.plus(CollectionsKt.listOf(current), service.pool)));
                ArrayList delays = new ArrayList(servers.size());
                // Delay probes run in batches; any failed batch drops the whole round.
                List batches = CollectionsKt.chunked(servers, ProxyProbeConfig.BATCH_SIZE);
                int batchCount = batches.size();
                int batchIndex = 0;
                int position = 0;
                while (position < batchCount) {
                    Object next = batches.get(position);
                    position++;
                    int batchNumber = batchIndex + 1;
                    if (batchIndex < 0) {
                        CollectionsKt.throwIndexOverflow();
                        throw null;
                    }
                    List batch = (List) next;
                    // Each batch after the first waits before it starts, and every batch needs the
                    // service active and the epoch unchanged; otherwise the round is dropped.
                    if ((batchIndex <= 0 || service.sleepInterruptibly(1500L))
                            && service.isActive() && service.networkEpoch.get() == epoch) {
                        Log.i("DalletoVpn", "survey: batch " + batchNumber + "/" + batches.size());
                        Object result;
                        try {
                            // Each batch's delays are measured with 8 as the second argument and
                            // appended in batch order, so their positions line up with servers.
                            result = ProxyProbeConfig.pingAll(batch, 8, DalletoVpnService.probeOptions(service));
                        } catch (Throwable th) {
                            result = new Failure(th);
                        }
                        if (result instanceof Failure) {
                            result = null;
                        }
                        List batchDelays = (List) result;
                        if (batchDelays != null) {
                            CollectionsKt.addAll(delays, batchDelays);
                            batchIndex = batchNumber;
                            continue;
                        }
                    }
                    // A null list marks a dropped round: the checks below then skip all updates,
                    // ranking stays empty and no move happens.
                    delays = null;
                    break;
                }
                // Results are used only if every server got a delay and nothing changed meanwhile.
                if (delays != null && delays.size() == servers.size() && service.isActive() && service.networkEpoch.get() == epoch) {
                    int answered = 0;
                    if (!delays.isEmpty()) {
                        for (Object delay : delays) {
                            // Counts servers that answered, that is, those with a delay of 0 or
                            // more.
                            if (((Number) delay).longValue() >= 0 && ++answered < 0) {
                                throw new ArithmeticException("Count overflow has happened.");
                            }
                        }
                    }
                    // Stats are updated when the first server in servers answered or at least half
                    // answered. Example: five servers where the first failed and two answered
                    // gives 2 × 2 = 4 < 5, so the round is ignored; three answering would pass.
                    if (((Number) delays.get(0)).longValue() >= 0 || answered * 2 >= servers.size()) {
                        // currentTimeMillis fixes the round start: speeds measured later carry a
                        // newer time and are the only ones ranked as fresh below.
                        long currentTimeMillis = System.currentTimeMillis();
                        int serverIndex = 0;
                        for (Object entry : servers) {
                            int nextServerIndex = serverIndex + 1;
                            if (serverIndex < 0) {
                                CollectionsKt.throwIndexOverflow();
                                throw null;
                            }
                            String server = (String) entry;
                            ServerMeasurement known = service.measurements.get(server);
                            // The new delay replaces the old one while the last known speed and
                            // its time are kept; a server without a sample gets speed 0 and time
                            // 0.
                            service.measurements.put(server, new ServerMeasurement(((Number) delays.get(serverIndex)).longValue(),
                                    known != null ? known.speed : 0.0d, known != null ? known.measuredAt : 0L));
                            ConcurrentHashMap latencyHistory = service.latencies;
                            List history;
                            // An answering server's delay joins its history, which keeps the
                            // newest three; an unreachable server's history is emptied. Example:
                            // 120, 130, 140 plus 150 becomes 130, 140, 150.
                            if (((Number) delays.get(serverIndex)).longValue() >= 0) {
                                List previous = (List) service.latencies.get(server);
                                if (previous == null) {
                                    previous = ranking;
                                }
                                // Keep the last three delays.
                                List appended = CollectionsKt.plus(previous, delays.get(serverIndex));
                                int appendedSize = appended.size();
                                if (3 >= appendedSize) {
                                    history = CollectionsKt.toList(appended);
                                } else {
                                    ArrayList lastThree = new ArrayList(3);
                                    for (int k = appendedSize - 3; k < appendedSize; k++) {
                                        lastThree.add(appended.get(k));
                                    }
                                    history = lastThree;
                                }
                            } else {
                                history = ranking;
                            }
                            latencyHistory.put(server, history);
                            serverIndex = nextServerIndex;
                        }
                        // Indexes of servers that answered are collected and mapped back to names;
                        // unreachable servers take no further part in this round.
                        IntRange indexRange = new IntRange(0, servers.size() - 1);
                        ArrayList answeredIndexes = new ArrayList();
                        Iterator indexes = indexRange.iterator();
                        while (true) {
                            IntIterator indexIterator = (IntIterator) indexes;
                            if (!indexIterator.hasNext()) {
                                break;
                            }
                            Object index = indexIterator.next();
                            if (((Number) delays.get(((Number) index).intValue())).longValue() >= 0) {
                                answeredIndexes.add(index);
                            }
                        }
                        ArrayList answeredServers = new ArrayList(CollectionsKt.collectionSizeOrDefault(answeredIndexes, 10));
                        for (Object index : answeredIndexes) {
                            answeredServers.add((String) servers.get(((Number) index).intValue()));
                        }
                        List reachableServers = CollectionsKt.sortedWith(answeredServers, new ServerFilter(0, service));
                        // When allSlow() returns true no speed tests run this round, as the
                        // log line says.
                        boolean allSlow = service.allSlow();
                        if (allSlow) {
                            Log.i("DalletoVpn", "survey: no speed tests (slow line)");
                        }
                        // Leaving this labelled block early skips both the speed tests and the
                        // ranking, so ranking stays empty and no move happens.
                        speedTests:
                        {
                            // Speed tests need shouldUseAuto for this network and allSlow()
                            // false; on metered data they run only on urgent rounds or every third
                            // round. Example: surveyRounds 1, 4 and 7 give (n - 1) % 3 == 0,
                            // while rounds 2 and 3 skip them.
                            if (service.shouldUseAuto(roundMetered) && !allSlow && (!roundMetered || urgent || (service.surveyRounds - 1) % 3 == 0)) {
                                // Metered rounds take one other server and pass 1,000,000 as the
                                // third argument of measureSpeed; unmetered rounds take three and
                                // pass 3,000,000.
                                int otherCount = roundMetered ? 1 : 3;
                                long maxBytes = roundMetered ? 1000000L : 3000000L;
                                String untested = null;
                                // untested is the first server in ServerFilter 1 order, other than the
                                // current one, that lacks a fresh speed, so each round also
                                // samples one untested server.
                                Iterator byFreshness = CollectionsKt.sortedWith(reachableServers, new ServerFilter(1, service)).iterator();
                                while (byFreshness.hasNext()) {
                                    String server = (String) byFreshness.next();
                                    if (!Objects.equals(server, current) && !service.hasFreshSpeed(server)) {
                                        untested = server;
                                        break;
                                    }
                                }
                                ArrayList otherServers = new ArrayList();
                                for (Object candidate : reachableServers) {
                                    if (!Objects.equals((String) candidate, current)) {
                                        otherServers.add(candidate);
                                    }
                                }
                                // The candidates are the current server, the first otherCount other
                                // reachable servers in delay order, and untested, without duplicates.
                                List candidates = CollectionsKt.toList(CollectionsKt.toSet(CollectionsKt.plus(
                                        CollectionsKt.plus(CollectionsKt.listOf(current), CollectionsKt.take(otherServers, otherCount)),
                                        untested != null ? CollectionsKt.listOf(untested) : ranking)));
                                ArrayList toMeasure = new ArrayList();
                                List tests = toMeasure;
                                for (Object candidate : candidates) {
                                    String server = (String) candidate;
                                    ServerMeasurement known = service.measurements.get(server);
                                    // A candidate is tested only if its speed is missing, zero or
                                    // older than one hour; on an urgent round the current server
                                    // is always retested.
                                    if (known == null || known.speed <= 0.0d || currentTimeMillis - known.measuredAt > 3600000L
                                            || (urgent && Objects.equals(server, current))) {
                                        toMeasure.add(candidate);
                                    }
                                }
                                // On metered data at most two tests run per round.
                                if (roundMetered) {
                                    tests = CollectionsKt.take(tests, 2);
                                }
                                int testIndex = 0;
                                Iterator testIterator = tests.iterator();
                                while (testIterator.hasNext()) {
                                    int nextTest = testIndex + 1;
                                    String server = (String) testIterator.next();
                                    // Before each test after the first the loop waits; if that
                                    // wait is cut short, the service stops, the network goes away
                                    // or the epoch changes, the labelled break skips the ranking
                                    // as well.
                                    if (testIndex > 0 && !service.sleepInterruptibly(1500L) || !service.isActive()
                                            || service.network == null || service.networkEpoch.get() != epoch) {
                                        break speedTests;
                                    }
                                    // If an unmetered round finds the network now metered, the
                                    // remaining tests stop, but the ranking still runs on what was
                                    // measured.
                                    if (!roundMetered && service.isMetered()) {
                                        break;
                                    }
                                    if (service.activeProbes.getAndIncrement() == 0) {
                                        service.probeStartedAt = SystemClock.elapsedRealtime();
                                    }
                                    double speed;
                                    try {
                                        Object result;
                                        try {
                                            ProbeOptions probeOptions = DalletoVpnService.probeOptions(service);
                                            Integer integer = (Integer) ProxyProbeConfig.groupCounters.get("service");
                                            result = ProxyProbeConfig.measureSpeed(server, probeOptions, maxBytes, "service", integer != null ? integer.intValue() : 0);
                                        } catch (Throwable th) {
                                            result = new Failure(th);
                                        }
                                        // A failing test counts as 0 and is not stored, so the
                                        // older speed sample stays in place.
                                        if (result instanceof Failure) {
                                            result = 0.0d;
                                        }
                                        speed = ((Number) result).doubleValue();
                                    } finally {
                                        service.activeProbes.decrementAndGet();
                                    }
                                    if (speed > 0.0d) {
                                        ConcurrentHashMap measurements = service.measurements;
                                        ServerMeasurement known = (ServerMeasurement) measurements.get(server);
                                        // The stored speed is paired with the server's last delay,
                                        // or -1 if it has none, and stamped with the current time,
                                        // which is newer than currentTimeMillis.
                                        measurements.put(server, new ServerMeasurement(known != null ? known.latency : -1L, speed, System.currentTimeMillis()));
                                    }
                                    testIndex = nextTest;
                                }
                            }
                            // Ranks are built for every server in servers only if nothing changed; a
                            // speed is used only when measured in this round, and older ones count
                            // as 0.
                            if (service.isActive() && service.networkEpoch.get() == epoch) {
                                ArrayList samples = new ArrayList(CollectionsKt.collectionSizeOrDefault(servers, 10));
                                for (Object entry : servers) {
                                    String server = (String) entry;
                                    ServerMeasurement known = service.measurements.get(server);
                                    samples.add(new MeasuredSample(server, known != null ? known.latency : -1L,
                                            (known != null && known.measuredAt >= currentTimeMillis) ? known.speed : 0.0d, currentTimeMillis));
                                }
                                // measured is static and replaced by a new list each time rather
                                // than changed in place.
                                DalletoVpnService.measured = samples;
                                // ranking becomes the reachable servers in ServerFilter 2 order;
                                // this is the only place ranking is filled, so every earlier
                                // abandonment leaves it empty.
                                ranking = CollectionsKt.sortedWith(reachableServers, new ServerFilter(2, service));
                            }
                        }
                    }
                }
                // A move is considered only with a ranking, the same server as at the start, the
                // service active and the same epoch.
                if (service.isActive() && !ranking.isEmpty() && Objects.equals(service.server, current) && service.networkEpoch.get() == epoch) {
                    boolean poolUnchanged;
                    synchronized (service.routeLock) {
                        // poolGeneration unchanged under routeLock means no other pool update
                        // happened since the round began; route then becomes the current server
                        // plus the ranking, at most six distinct entries.
                        poolUnchanged = service.poolGeneration.get() == poolGenerationAtStart;
                        if (poolUnchanged) {
                            service.route = CollectionsKt.take(CollectionsKt.toList(CollectionsKt.toSet(CollectionsKt.plus(CollectionsKt.listOf(current), ranking))), 6);
                        }
                    }
                    if (!poolUnchanged) {
                        continue;
                    }
                    // bySpeed picks the target by speed when auto mode applies and allSlow() is
                    // false; otherwise latency decides.
                    boolean bySpeed = service.shouldUseAuto(roundMetered) && !service.allSlow();
                    // A listed server outside the pool is left for the first pool server.
                    String localExitTarget = null;
                    if (service.options.localExitServers.contains(current) && !service.pool.contains(current)) {
                        for (Object candidate : ranking) {
                            if (service.pool.contains((String) candidate)) {
                                localExitTarget = (String) candidate;
                                break;
                            }
                        }
                    }
                    String target;
                    if (localExitTarget == null) {
                        String found = null;
                        // In speed mode the target is the first ranked server that is either the
                        // current one or has a fresh speed.
                        if (bySpeed) {
                            for (Object candidate : ranking) {
                                String server = (String) candidate;
                                if (Objects.equals(server, current) || service.hasFreshSpeed(server)) {
                                    found = server;
                                    break;
                                }
                            }
                        } else {
                            // Server with the lowest known delay.
                            Iterator it = ranking.iterator();
                            if (it.hasNext()) {
                                found = (String) it.next();
                                if (it.hasNext()) {
                                    Long firstLatency = service.latencyOf(found);
                                    // A server with no known latency counts as Long.MAX_VALUE, and
                                    // ties keep the earlier server, since only a strictly smaller
                                    // value replaces it.
                                    long bestLatency = firstLatency != null ? firstLatency.longValue() : Long.MAX_VALUE;
                                    do {
                                        String server = (String) it.next();
                                        Long latency = service.latencyOf(server);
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
                        target = found != null ? found : current;
                    } else {
                        target = localExitTarget;
                    }
                    double ratio;
                    // A listed server outside the pool always moves, since its ratio is set to
                    // Double.MAX_VALUE.
                    if (localExitTarget != null) {
                        ratio = Double.MAX_VALUE;
                    } else if (!bySpeed) {
                        // Latency ratio: the current latency, falling back to lastLatency
                        // when positive, over the target's. It is set only if the target is at
                        // least 300 ms faster and at most half the current latency, else it stays
                        // 0. Example: 900 vs 250 gives 650 ≥ 300 and 900 ≥ 500, so the ratio is
                        // 3.6; 400 vs 150 differs by only 250, ratio 0.
                        Long latencyOf = service.latencyOf(current);
                        if (latencyOf == null) {
                            long probeLatency = DalletoVpnService.lastLatency;
                            latencyOf = probeLatency > 0 ? Long.valueOf(probeLatency) : null;
                        }
                        ratio = 0.0d;
                        if (latencyOf != null) {
                            long currentLatency = latencyOf.longValue();
                            Long targetLatencyOf = service.latencyOf(target);
                            if (targetLatencyOf != null) {
                                long targetLatency = targetLatencyOf.longValue();
                                if (currentLatency - targetLatency >= 300L && currentLatency >= targetLatency * 2L) {
                                    double currentValue = (double) currentLatency;
                                    // Clamping to 1 keeps a reported 0 ms latency from dividing by
                                    // zero.
                                    if (targetLatency < 1) {
                                        targetLatency = 1;
                                    }
                                    ratio = currentValue / ((double) targetLatency);
                                }
                            }
                        }
                    } else {
                        // In speed mode the ratio is expectedCost (a time, lower is better) of the
                        // current server divided by that of the target.
                        ratio = service.expectedCost(current) / service.expectedCost(target);
                    }
                    // The running core can switch to the server without a restart.
                    boolean live = service.balancerTargets.containsKey(target) && service.configLevel == service.options.bypassLevel
                            && service.failedSwapGeneration != service.configGeneration.get();
                    // A move needs a different target and a ratio above 1.2 when the core can
                    // switch live, or above 1.5 when a restart is needed; a ratio of 1.3, for
                    // example, moves only in core.
                    boolean worthMoving = !target.equals(current) && ratio > (live ? 1.2d : 1.5d);
                    Log.i("DalletoVpn", "survey: ratio " + String.format(Locale.ROOT, "%.2f", Arrays.copyOf(new Object[]{Double.valueOf(ratio)}, 1))
                            + (target.equals(current) ? ", stays" : live ? ", in core" : ", needs restart"));
                    // An urgent round that finds a target worth moving to resets the urgent
                    // backoff to 10 min.
                    if (urgent && worthMoving) {
                        service.refreshIntervalMs = 600000L;
                    }
                    // With no target worth moving to, pendingTarget is cleared, so a weaker win must
                    // again repeat before it can move.
                    if (!worthMoving) {
                        service.pendingTarget = null;
                        continue;
                    }
                    // A strong win, above 2.0 live or 3.0 with a restart, moves at once; a weaker
                    // one must win twice in a row for the same target, and not before weakMoveAfter.
                    // Example: ratio 1.8 needing a restart records the target in pendingTarget and
                    // waits for the next round.
                    boolean strong = ratio > (live ? 2.0d : 3.0d);
                    if (!strong && (!Objects.equals(service.pendingTarget, target) || SystemClock.elapsedRealtime() < service.weakMoveAfter)) {
                        Log.i("DalletoVpn", "survey: waits for a second win");
                        service.pendingTarget = target;
                        continue;
                    }
                    boolean currentVerySlow;
                    // currentVerySlow marks a strong win while the current server's last measured speed is
                    // above 0 but under 1, which lets the move proceed even while hasTraffic() is
                    // true.
                    if (strong) {
                        ServerMeasurement currentSample = service.measurements.get(current);
                        double currentMbps = currentSample != null ? currentSample.speed : 0.0d;
                        currentVerySlow = currentMbps > 0.0d && currentMbps < 1.0d;
                    } else {
                        currentVerySlow = false;
                    }
                    long now = SystemClock.elapsedRealtime();
                    // Counts the entries in switchTimes newer than 60 s; two or more keep the
                    // current server.
                    ConcurrentLinkedDeque switchTimes = service.switchTimes;
                    int recentSwitches = 0;
                    if (!switchTimes.isEmpty()) {
                        for (Object switchTime : switchTimes) {
                            if (now - ((Long) switchTime).longValue() < 60000L && ++recentSwitches < 0) {
                                throw new ArithmeticException("Count overflow has happened.");
                            }
                        }
                    }
                    String stayReason;
                    // The move is also dropped if the tunnel changed during the round, and a
                    // restart move waits while hasTraffic() is true unless currentVerySlow holds.
                    if (recentSwitches >= 2) {
                        stayReason = "recent switches";
                    } else if (Objects.equals(service.server, current) && DalletoVpnService.state == VpnState.CONNECTED) {
                        if (!live && !currentVerySlow && service.hasTraffic()) {
                            stayReason = "busy";
                        } else {
                            stayReason = null;
                        }
                    } else {
                        stayReason = "tunnel changed";
                    }
                    if (stayReason != null) {
                        Log.i("DalletoVpn", "survey: stays, ".concat(stayReason));
                        continue;
                    }
                    service.pendingTarget = null;
                    VpnUtilKt.appendLog("Нашёл сервер быстрее: ".concat(UrlLabeler.buildLabel(target)));
                    // busyCount stays raised during the move so the watchdog's lighter-level
                    // attempt does not start a core at the same time.
                    service.busyCount.incrementAndGet();
                    boolean moved;
                    try {
                        if (live) {
                            moved = service.switchSeamless(target, current, false);
                        } else if (!service.switchTo(6000, target)) {
                            service.switchTo(6000, current);
                            moved = false;
                        } else {
                            moved = true;
                        }
                    } finally {
                        service.busyCount.decrementAndGet();
                    }
                    Log.i("DalletoVpn", "survey: ".concat(!moved ? "move failed" : live ? "moved in core" : "moved with restart"));
                    // weakMoveAfter holds off weaker second-win moves for 15 min after a live move
                    // or 60 min after a restart move, whether or not the move worked.
                    service.weakMoveAfter = SystemClock.elapsedRealtime() + (live ? 900000L : 3600000L);
                }
            } else {
                // While surveys are off this is reported every 5 s; a false sleep return ends the
                // method.
                service.reportSkipped("off", "Опрос серверов выключен: «Искать сервер быстрее» — Выкл", "the search for a faster server is off");
                if (!service.sleepInterruptibly(5000L)) {
                    break;
                }
            }
        }
        return Unit.INSTANCE;
    }
}
