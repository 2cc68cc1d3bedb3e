/*
 * Runs the device VPN: it builds a tunnel interface, hands its descriptor to a proxy core driven
 * through ProxyProbeConfig, and keeps that core pointed at a server that answers probes.
 * onStartCommand turns a START intent, a STOP intent or a bare restart into a StartCommand or
 * StopCommand run on a fresh thread, while start and stopVpn bring the whole run up and down under
 * lifecycleLock. A session counter, bumped by start and stopVpn and checked against a per-thread
 * copy, lets isActive, sleepInterruptibly, swapTarget and startCore refuse work left over from an
 * earlier run. Servers change either by retargeting the running balancer (swapTarget) or by
 * restarting the core (startCore), and recover cycles through route, pool and local exit servers
 * with growing backoff when nothing answers.
 */
package com.dalleto.app.vpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.quicksettings.TileService;
import android.util.Log;

import com.dalleto.app.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import renreNo.DialerController;
import renreNo.RenreNo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

import unnamed.ApiCompat;
import unnamed.BoundRef0;
import unnamed.NetworkKeyProvider;
import unnamed.ProxyProbeConfig;
import unnamed.ServerSurveyTask;
import unnamed.UrlLabeler;
import unnamed.VpnOptions;
import unnamed.BoundRef1;
import unnamed.ProbeOptions;
import unnamed.CommandRunnable;
import unnamed.CoreConfig;
import unnamed.CoreException;
import unnamed.LineFilter;
import unnamed.LocalDnsServer;
import unnamed.NetworkWatcher;
import unnamed.NotificationChannels;
import unnamed.OptionsParser;
import unnamed.SealKeyProvider;
import unnamed.SurveyTrigger;
import unnamed.ProbeCall;
import unnamed.RankingTimeout;
import unnamed.ReconnectTask;
import unnamed.Recovery;
import unnamed.ServerMeasurement;
import unnamed.ServiceRunnable;
import unnamed.EventLog;
import unnamed.ServiceUtils;
import unnamed.SessionRunnable;
import unnamed.SpeedMath;
import unnamed.SpeedSample;
import unnamed.StartCommand;
import unnamed.StopCommand;
import unnamed.VpnState;
import unnamed.WidgetRefresher;

public final class DalletoVpnService extends VpnService {
    public static volatile long nextSyncAt;
    public static volatile DalletoVpnService current;
    public static boolean dialerRegistered;
    public static volatile long lastRequestAt;
    public static volatile String currentServer;
    public static volatile int switchCount;
    public static volatile String lastError;
    public static final AtomicInteger activeTransfers = new AtomicInteger();
    // Keeps the core's own sockets out of the tunnel.
    public static final DialerController protector = new DialerController() {
        @Override
        public boolean protectFd(long fd) {
            // With no live service instance, before onCreate or after onDestroy, this returns true
            // without protecting anything. The long descriptor is narrowed to int for
            // VpnService.protect.
            VpnService service = DalletoVpnService.current;
            if (service != null) {
                return service.protect((int) fd);
            }
            return true;
        }
    };
    /**
     * Written by setState and directly by stopVpn; the stopVpn path sets OFF without going through
     * setState, so it posts no notification text.
     */
    public static volatile VpnState state = VpnState.OFF;
    public static final ConcurrentHashMap launchResults = new ConcurrentHashMap<>();
    public static final AtomicInteger launchCounter = new AtomicInteger();
    /**
     * -1 means no latency known yet; checkLineLatency ignores values of zero or below, and
     * expectedCost falls back to this only for the current server.
     */
    public static volatile long lastLatency = -1L;
    public static final EventLog events = new EventLog();
    public static final HashMap failures = new HashMap<>();
    public static long failuresSince = System.currentTimeMillis();
    public static volatile List measured = Collections.emptyList();
    public static final List<String> geoFiles = Arrays.asList("geosite.dat", "geoip.dat");
    // Local port -> SOCKS port of the core's connections (VpnUtilKt.recordMapping).
    public static final ConcurrentHashMap<Integer, Integer> portMappings = new ConcurrentHashMap<>();
    public volatile boolean wantsBetterServer;
    public volatile long nextSurveyAt;
    public int surveyRounds;
    public volatile long surveyStartedAt;
    public volatile long slowUntil;
    public volatile long meteredSurveyAt;
    public String pendingTarget;
    public volatile long weakMoveAfter;
    public volatile long networkSyncAt;
    public volatile long interactiveSince;
    public double lastSpeed;
    public int minBypassLevel;
    public int slowStreak;
    public Thread watchThread;
    public volatile String lastStatus;
    public LocalDnsServer dnsServer;
    public volatile Integer dnsPort;
    public ParcelFileDescriptor tunnel;
    public volatile boolean slowLine;
    public volatile String server;
    public volatile long probeStartedAt;
    public volatile long busySince;
    /**
     * Set by recover to 180 s past the moment it raises the bypass level.
     */
    public volatile long bypassHoldUntil;
    /**
     * Bypass level of the options the running core config was built from. switchTo and
     * switchSeamless only retarget the balancer while this still equals options.bypassLevel;
     * otherwise switchTo restarts the core and switchSeamless refuses.
     */
    public volatile int configLevel;
    public volatile Network network;
    public volatile boolean recovering;
    public volatile boolean running;
    /**
     * Ordered server list whose head is the server that last passed a probe. Code here replaces
     * the list whole under routeLock and never mutates it in place, so readers iterate a snapshot
     * without the lock.
     */
    public volatile List<String> route;
    public volatile List<String> pool;
    /**
     * Bumped by every startCore. swapTarget and the switch methods compare it with the value they
     * read earlier, so anything read before a core restart no longer applies.
     */
    public final AtomicInteger configGeneration;
    /**
     * Host to balancer target tag, taken from the config of the last startCore; emptied whenever
     * the core is stopped, so swapTarget only reaches hosts that config included.
     */
    public volatile Map<String, String> balancerTargets;
    /**
     * Latency samples per host, cleared by start and reduced to one number by latencyEstimate.
     */
    public final ConcurrentHashMap<String, List<Long>> latencies;
    public volatile VpnOptions options;
    public final Object optionsLock;
    public final Object routeLock;
    public final Object coreLock;
    public ExecutorService executor;
    public final Object lifecycleLock;
    public final AtomicInteger reconnectCounter;
    public final AtomicInteger commandCounter;
    /**
     * Run number bumped by start and stopVpn; threadSession holds the run a worker thread belongs
     * to, and a mismatch makes isActive, swapTarget and startCore refuse.
     */
    public final AtomicInteger session;
    public final ThreadLocal<Integer> threadSession;
    public final AtomicInteger activeProbes;
    public final AtomicInteger busyCount;
    public final AtomicInteger networkEpoch;
    public final AtomicInteger poolGeneration;
    /**
     * Per-host latency, speed and measurement time; loadSurveyData seeds speeds, and expectedCost,
     * allSlow and hasFreshSpeed read them.
     */
    public final ConcurrentHashMap<String, ServerMeasurement> measurements;
    /**
     * elapsedRealtime of the last granted background sync, 0 before the first; updated by
     * compare-and-set in requestBackgroundSync.
     */
    public final AtomicLong lastSyncAt;
    public long refreshIntervalMs;
    public long bestLatency;
    public final ConcurrentLinkedDeque samples;
    public List<Thread> workers;
    /**
     * elapsedRealtime stamps of counted server switches, oldest first; recover drops those older
     * than a minute and pauses when three or more remain.
     */
    public final ConcurrentLinkedDeque<Long> switchTimes;
    public final boolean hasBestMatchingCallback;
    /**
     * Candidate networks with their capabilities, guarded by their own monitor. pickBestNetwork
     * walks them in insertion order, so on equal rank the earliest entry wins.
     */
    public final LinkedHashMap<Network, NetworkCapabilities> networks;
    public final NetworkWatcher networkWatcher;
    /**
     * Cache for regionList; its monitor also guards dnsServer in startResolver and onDestroy.
     */
    public final HashMap<String, List> regionCache;
    public final Object switchLock;
    public volatile String probeError;
    public volatile Map<String, Pair> history;
    public volatile String surveyLog;
    public volatile String skipReason;
    public final RankingTimeout ranking;
    public final Recovery recovery;
    /**
     * configGeneration value in which a swap failed its probe; starts at -1, which no generation
     * ever equals because configGeneration starts at 0 and only increases.
     */
    public volatile int failedSwapGeneration;

    /**
     * Every list and map starts empty rather than null, so callers iterate without checks.
     * Recovery and NetworkWatcher receive this before construction finishes, and options start as
     * whatever OptionsParser.parse gives for no input.
     */
    public DalletoVpnService() {
        List<String> empty = Collections.emptyList();
        route = empty;
        pool = empty;
        configGeneration = new AtomicInteger();
        balancerTargets = Collections.emptyMap();
        latencies = new ConcurrentHashMap<>();
        options = OptionsParser.parse(null);
        optionsLock = new Object();
        routeLock = new Object();
        coreLock = new Object();
        executor = Executors.newCachedThreadPool();
        lifecycleLock = new Object();
        reconnectCounter = new AtomicInteger();
        commandCounter = new AtomicInteger();
        session = new AtomicInteger();
        threadSession = new ThreadLocal<>();
        activeProbes = new AtomicInteger();
        busyCount = new AtomicInteger();
        networkEpoch = new AtomicInteger();
        poolGeneration = new AtomicInteger();
        measurements = new ConcurrentHashMap<>();
        lastSyncAt = new AtomicLong(0L);
        refreshIntervalMs = 600000L;
        bestLatency = -1L;
        samples = new ConcurrentLinkedDeque<>();
        workers = Collections.emptyList();
        switchTimes = new ConcurrentLinkedDeque<>();
        hasBestMatchingCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        networks = new LinkedHashMap<>();
        networkWatcher = new NetworkWatcher(this);
        regionCache = new HashMap<>();
        switchLock = new Object();
        probeError = "";
        history = Collections.emptyMap();
        surveyLog = "";
        skipReason = "";
        ranking = new RankingTimeout(10);
        recovery = new Recovery(1, this);
        failedSwapGeneration = -1;
    }

    /**
     * Null in gives null out, and any failure from SealKeyProvider.open also yields null.
     * parseList then reads null as an empty array, so a restart with unreadable stored data gets
     * empty lists instead of an exception.
     */
    public static String decodeStored(String value) {
        if (value == null) {
            return null;
        }
        try {
            return SealKeyProvider.INSTANCE.open(value);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Only the NETWORK trigger moves nextSurveyAt, to one minute ahead; every other trigger is
     * only logged.
     */
    public static final void postponeSurvey(SurveyTrigger reason, DalletoVpnService service, String why) {
        Log.i("DalletoVpn", "survey: put off (" + why + ")");
        if (reason == SurveyTrigger.NETWORK) {
            service.nextSurveyAt = SystemClock.elapsedRealtime() + 60000L;
        }
    }

    /**
     * Null parses as "[]" and gives an empty list. A malformed array throws JSONException, which
     * sneakyThrow rethrows unchanged, so the method needs no throws clause.
     */
    public static ArrayList<String> parseList(String json) {
        try {
            JSONArray array = new JSONArray(json == null ? "[]" : json);
            int length = array.length();
            ArrayList<String> list = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                list.add(array.getString(i));
            }
            return list;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Bit 0 of mask swaps the given timeout for 5000 ms. Every call in this class passes mask 2,
     * so the caller's timeout is the one used, against a fixed connectivity-check URL.
     */
    public static boolean probeDefault(DalletoVpnService service, int timeout, int mask) {
        return service.probe((mask & 1) != 0 ? 5000 : timeout, "https://www.gstatic.com/generate_204");
    }

    /**
     * Picks the entry with the lowest networkRank; the strict comparison keeps the first one seen
     * on ties. For example, a validated cellular network (rank 1) beats unvalidated Wi-Fi (rank
     * 2). With no candidates it drops the current network, passes null to updateDnsFallbacks so
     * the fallback list becomes empty, and shows WAITING_NETWORK if running. A new best network
     * goes through useNetwork; an unchanged one does nothing.
     */
    public static final void pickBestNetwork(DalletoVpnService service) {
        Network best;
        synchronized (service.networks) {
            Map.Entry<Network, NetworkCapabilities> chosen = null;
            int chosenRank = 0;
            for (Map.Entry<Network, NetworkCapabilities> entry : service.networks.entrySet()) {
                int rank = networkRank(entry.getValue());
                if (chosen == null || chosenRank > rank) {
                    chosen = entry;
                    chosenRank = rank;
                }
            }
            best = chosen != null ? chosen.getKey() : null;
        }
        Network current = service.network;
        if (best == null) {
            if (current != null) {
                service.network = null;
                service.updateDnsFallbacks(null);
                if (service.running) {
                    service.setState(VpnState.WAITING_NETWORK);
                    return;
                }
            }
        } else if (!best.equals(current)) {
            service.useNetwork(best);
        }
    }

    // Blends the server's success history with its expected cost into a single score.
    public static final double score(DalletoVpnService service, String host) {
        Pair record = service.history.get(host);
        double cost = service.expectedCost(host);
        double reliability;
        if (record == null) {
            reliability = 1.0;
        } else {
            double successes = ((Number) record.getFirst()).doubleValue();
            double failures = ((Number) record.getSecond()).doubleValue();
            // The weight is 0.5 to the power 0, which is 1, so reliability is (successes + 2) /
            // (successes + failures + 2). For example 8 successes and 2 failures give 10/12 ≈
            // 0.83, and no history gives 1.
            double weight = Math.pow(0.5, 0.0);
            reliability = (successes * weight + 2.0) / ((successes + failures) * weight + 2.0);
        }
        if (cost == Double.MAX_VALUE) {
            return 0.0;
        }
        // Reliability maps into 0.5..1 and cost into 0..1. With reliability 0.83 and a cost of
        // 1000 the score is 0.92 × 0.5 ≈ 0.46; an unknown cost (Double.MAX_VALUE) scores 0.
        return (reliability * 0.5 + 0.5) * (1000.0 / (cost + 1000.0));
    }

    /**
     * Reads assets regions/<name>.txt once per name and passes the lines through the two
     * LineFilter steps. A missing or unreadable file caches an empty list, so it is never retried.
     * An empty result is returned as null rather than as an empty list.
     */
    public static final List regionList(DalletoVpnService service, String name) {
        synchronized (service.regionCache) {
            HashMap<String, List> cache = service.regionCache;
            List regions = cache.get(name);
            if (regions == null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        service.getAssets().open("regions/" + name + ".txt"), StandardCharsets.UTF_8), 8192)) {
                    String text = TextStreamsKt.readText(reader);
                    Sequence lines = StringsKt.lineSequence(text);
                    Sequence trimmed = SequencesKt.map(lines, new LineFilter(6));
                    regions = SequencesKt.toList(SequencesKt.filter(trimmed, new LineFilter(7)));
                } catch (Throwable e) {
                    regions = Collections.emptyList();
                }
                cache.put(name, regions);
            }
            return regions.isEmpty() ? null : regions;
        }
    }

    public static ProbeOptions probeOptions(DalletoVpnService service) {
        int level = service.options.bypassLevel;
        return new ProbeOptions(level, service.options.fingerprint, service.options.muxEnabled,
                service.options.noise);
    }

    // Lower is better: validated networks first, then Wi-Fi or Ethernet.
    public static int networkRank(NetworkCapabilities capabilities) {
        if (capabilities == null) {
            return 4;
        }
        int validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 1 : 0;
        int unmetered = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? 1 : 0;
        return (validated == 0 ? 2 : 0) + (unmetered ^ 1);
    }

    /**
     * bytes × 8 / 3 / 10^6. For example 1,500,000 gives "4.0" and 6,000,000 gives "16". Values
     * under 10 keep one decimal with a dot, because of Locale.ROOT; larger ones are truncated to
     * whole numbers.
     */
    public static String formatMbps(long bytes) {
        double mbps = bytes * 8.0 / 3.0 / 1E06;
        if (mbps < 10.0) {
            return String.format(Locale.ROOT, "%.1f", mbps);
        }
        return String.valueOf((long) mbps);
    }

    /**
     * Reads "language" from the "dalleto.look" preferences, defaulting to "ru". The second
     * argument is returned only for "en", or for "auto" when the first system locale is not "ru";
     * any other stored value returns the first argument.
     */
    public final String localized(String russian, String english) {
        String language = getSharedPreferences("dalleto.look", Context.MODE_PRIVATE).getString("language", "ru");
        String systemLanguage = getResources().getConfiguration().getLocales().get(0).getLanguage();
        if (!Objects.equals(language, "en") && (!Objects.equals(language, "auto") || Objects.equals(systemLanguage, "ru"))) {
            return russian;
        }
        return english;
    }

    /**
     * Keeps trying until a server answers, the recovery object stops being active or the session
     * ends. Each round tries the route without the skipped server, then the top six of the ranked
     * pool, then local exit servers, then raises the bypass level, then retries the route with a
     * 12 s timeout, and finally waits with exponential backoff.
     */
    public final void recover() {
        setState(VpnState.RECOVERING);
        ConcurrentLinkedDeque<Long> times = switchTimes;
        long now = SystemClock.elapsedRealtime();
        // Drops switch stamps older than 60 s from the front of the deque. Three or more left
        // means the server keeps flapping, so recovery clears them, pauses 20 s and ends if the
        // current server probes fine again.
        while (!times.isEmpty()) {
            Long first = times.peekFirst();
            if (now - first.longValue() <= 60000L) {
                break;
            }
            times.pollFirst();
        }
        if (times.size() >= 3) {
            VpnUtilKt.appendLog("\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u043c\u043d\u043e\u0433\u043e \u043f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0439, \u0436\u0434\u0443");
            times.clear();
            sleepInterruptibly(20000L);
            if (checkCurrent()) {
                return;
            }
        }
        lastLatency = -1L;
        Recovery recovery = this.recovery;
        RankingTimeout ranking = this.ranking;
        // The current server is left out of the first round's route pass. In later rounds it is
        // skipped again only after a network change cut the wait short; otherwise every route
        // entry is tried.
        String skip = this.server;
        // Starting 300 s in the past lets the first network change during a wait cut that wait
        // short immediately.
        long lastNudgeAt = -300000L;
        int round = 0;
        long backoff = 3000L;
        int timeout = 6000;
        while (ServiceUtils.isActive(recovery)) {
            round++;
            LinkedHashSet<String> tried = new LinkedHashSet<>();
            if (skip != null) {
                tried.add(skip);
            }
            ArrayList<String> others = new ArrayList<>();
            for (String host : this.route) {
                if (!Objects.equals(host, skip)) {
                    others.add(host);
                }
            }
            List<String> ranked = ServiceUtils.rank(recovery, others, ranking);
            // No other route server left and the skipped current one probes fine again: recovery
            // is done.
            if (ranked.isEmpty() && skip != null && checkCurrent()) {
                return;
            }
            for (String host : ranked) {
                if (!ServiceUtils.isActive(recovery)) {
                    return;
                }
                // Hosts that fail go into tried, so the pool pass below does not retry them in the
                // same round; the first success ends recovery.
                boolean ok = recovery.tryServer(timeout, host);
                if (!ok) {
                    tried.add(host);
                }
                if (ok) {
                    return;
                }
            }
            // Falls back to the route when there is no pool. The top six of the ranking become the
            // new route under routeLock, so later passes and other readers see the shortened list.
            List<String> candidates = this.pool;
            if (candidates.isEmpty()) {
                candidates = this.route;
            }
            List<String> rankedPool = ServiceUtils.rank(recovery, candidates, ranking);
            if (!rankedPool.isEmpty() && isActive()) {
                List<String> top = new ArrayList<>(rankedPool.subList(0, Math.min(6, rankedPool.size())));
                synchronized (this.routeLock) {
                    this.route = top;
                }
                for (String host : top) {
                    if (!tried.contains(host)) {
                        if (!ServiceUtils.isActive(recovery)) {
                            break;
                        }
                        boolean ok = recovery.tryServer(timeout, host);
                        if (!ok) {
                            tried.add(host);
                        }
                        if (ok) {
                            return;
                        }
                    }
                }
            }
            // Local exit servers are tried only if they are neither in the pool nor the current
            // server.
            List<String> poolNow = this.pool;
            String current = this.server;
            ArrayList<String> localExits = new ArrayList<>();
            for (String host : this.options.localExitServers) {
                if (!poolNow.contains(host) && !Objects.equals(host, current)) {
                    localExits.add(host);
                }
            }
            if (!localExits.isEmpty()) {
                for (String host : ServiceUtils.rank(recovery, localExits, ranking)) {
                    if (!ServiceUtils.isActive(recovery)) {
                        break;
                    }
                    if (recovery.tryServer(timeout, host)) {
                        VpnUtilKt.appendLog("\u0417\u0430 \u0433\u0440\u0430\u043d\u0438\u0446\u0435\u0439 \u043d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u043e\u0442\u0432\u0435\u0447\u0430\u0435\u0442: "
                                + UrlLabeler.buildLabel(host)
                                + " \u0441 \u0432\u044b\u0445\u043e\u0434\u043e\u043c \u0432 \u0432\u0430\u0448\u0435\u0439 \u0441\u0442\u0440\u0430\u043d\u0435");
                        return;
                    }
                }
            }
            // Raises bypassLevel by one per round until it reaches 2, swapping in a copied
            // VpnOptions under optionsLock so readers never see a half-updated object. The log
            // line is picked by the new level: one text for level 1, another for level 2.
            if (this.options.bypassLevel < 2) {
                synchronized (this.optionsLock) {
                    VpnOptions old = this.options;
                    this.options = VpnOptions.copy(old, old.bypassLevel + 1, 0, 0, false, false, null, null, null, null, 16777211);
                }
                this.bypassHoldUntil = SystemClock.elapsedRealtime() + 180000L;
                VpnUtilKt.appendLog(this.options.bypassLevel == 1
                        ? "\u0412\u043a\u043b\u044e\u0447\u0430\u044e \u043e\u0431\u0445\u043e\u0434 \u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u043e\u043a"
                        : "\u0423\u0441\u0438\u043b\u0438\u0432\u0430\u044e \u043e\u0431\u0445\u043e\u0434 \u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u043e\u043a");
            }
            List<String> routeNow = this.route;
            // From here on, route retries use 12 s. The next round keeps that timeout unless a
            // network change resets it to 6 s below.
            timeout = 12000;
            for (String host : routeNow) {
                // Each try also needs an active run and a network; without a network this pass
                // tries nothing.
                if (isActive() && this.network != null && recovery.tryServer(12000, host)) {
                    return;
                }
            }
            if (!ServiceUtils.isActive(recovery)) {
                return;
            }
            // requestBackgroundSync is limited to once per 15 minutes, so most rounds only log when it
            // returns true.
            if (requestBackgroundSync(false, true)) {
                Log.i("DalletoVpn", "sync: asked, no server answers (round " + round + ")");
                VpnUtilKt.appendLog("\u041d\u0438 \u043e\u0434\u0438\u043d \u0441\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u043e\u0442\u0432\u0435\u0447\u0430\u0435\u0442, \u043e\u0431\u043d\u043e\u0432\u043b\u044f\u044e \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0443");
            }
            int changes = this.networkEpoch.get();
            // The wait lasts the current backoff, then the backoff doubles up to a cap: 30 s in
            // rounds 1-4, then 5 min with the screen on or 15 min with it off. For example the
            // waits run 3, 6, 12, 24, 30 s over the first five rounds.
            long deadline = SystemClock.elapsedRealtime() + backoff;
            boolean nudged = false;
            // Waits out the backoff, waking early once per five minutes when the network changes.
            while (true) {
                long waitNow = SystemClock.elapsedRealtime();
                if (waitNow >= deadline) {
                    boolean interactive = getSystemService(PowerManager.class).isInteractive();
                    long cap = 300000L;
                    if (round < 5) {
                        cap = 30000L;
                    } else if (!interactive) {
                        cap = 900000L;
                    }
                    backoff *= 2L;
                    if (backoff > cap) {
                        backoff = cap;
                    }
                    break;
                }
                // Sleeps in slices no longer than checkInterval, and at least 1 ms, so
                // checkCurrent still runs during a long backoff.
                long wait = Math.min(checkInterval(), deadline - SystemClock.elapsedRealtime());
                if (wait < 1L) {
                    wait = 1L;
                }
                if (!sleepInterruptibly(wait)) {
                    return;
                }
                // Losing the network, or an interrupted or stale sleep, ends recovery outright
                // rather than finishing the wait.
                if (this.network == null) {
                    return;
                }
                if (this.networkEpoch.get() != changes) {
                    changes = this.networkEpoch.get();
                    if (SystemClock.elapsedRealtime() - lastNudgeAt >= 300000L) {
                        lastNudgeAt = SystemClock.elapsedRealtime();
                        deadline = Math.min(deadline, SystemClock.elapsedRealtime() + 3000L);
                        nudged = true;
                    }
                }
                if (checkCurrent()) {
                    return;
                }
            }
            // After a network-change nudge the current server is skipped again and probes go back
            // to 6 s.
            if (nudged) {
                skip = this.server;
                timeout = 6000;
            } else {
                skip = null;
            }
        }
    }

    /**
     * Seeds measurements and history from the options' surveyData section for the current
     * network's key. Speed rows [host, speed, time] are kept only with a non-empty host, a
     * positive speed and a time newer than the stored one, and they keep the stored latency or -1.
     * History rows [host, successes, failures] replace history wholesale, so a missing section
     * leaves an empty map.
     */
    public final void loadSurveyData() {
        JSONObject section;
        try {
            JSONObject data = options.surveyData;
            if (data != null) {
                section = data.optJSONObject(NetworkKeyProvider.networkKey(this, network));
            } else {
                section = null;
            }
        } catch (Throwable e) {
            section = null;
        }
        JSONArray speeds = section != null ? section.optJSONArray("speeds") : null;
        int count = speeds != null ? speeds.length() : 0;
        for (int i = 0; i < count; i++) {
            if (speeds != null) {
                JSONArray item = speeds.optJSONArray(i);
                if (item != null) {
                    String host = item.optString(0);
                    double speed = item.optDouble(1, 0.0);
                    long measuredAt = item.optLong(2, 0L);
                    ServerMeasurement old = measurements.get(host);
                    if (host.length() > 0 && speed > 0.0 && (old == null || old.measuredAt < measuredAt)) {
                        measurements.put(host, new ServerMeasurement(old != null ? old.latency : -1L, speed, measuredAt));
                    }
                }
            }
        }
        JSONArray records = section != null ? section.optJSONArray("history") : null;
        int recordCount = records != null ? records.length() : 0;
        ArrayList<JSONArray> rows = new ArrayList<>();
        for (int i = 0; i < recordCount; i++) {
            JSONArray row = records != null ? records.optJSONArray(i) : null;
            if (row != null) {
                rows.add(row);
            }
        }
        Map<String, Pair> map = new LinkedHashMap<>();
        for (JSONArray row : rows) {
            String host = row.optString(0);
            Double successes = row.optDouble(1, 0.0);
            Double failures = row.optDouble(2, 0.0);
            map.put(host, new Pair(successes, failures));
        }
        history = map;
        String line;
        if (section == null) {
            line = "";
        } else {
            line = "survey: starts with " + (speeds != null ? speeds.length() : 0) + " speeds and " + history.size()
                    + " histories from the app";
        }
        // The summary line is logged only when it differs from the previous one, so repeated
        // starts on the same data stay quiet.
        if (line.length() > 0 && !line.equals(surveyLog)) {
            Log.i("DalletoVpn", line);
        }
        surveyLog = line;
    }

    /**
     * Captures the session number at creation and passes it to SessionRunnable together with the
     * task, tying the thread to the run that made it.
     */
    public final Thread newThread(String name, Function0 task) {
        int current = session.get();
        return new Thread(new SessionRunnable(this, current, task, name), name);
    }

    /**
     * Turns the underlying network's DNS servers into host:53 entries, bracketing IPv6 addresses
     * (an IPv6 address x becomes "[x]:53"). It drops the entry equal to the configured options.dns
     * on port 53, removes duplicates in first-seen order and hands the comma-joined list to
     * RenreNo. Null properties produce an empty string. A refusal is only logged.
     */
    public final void updateDnsFallbacks(LinkProperties properties) {
        String own = options.dns.concat(":53");
        List<InetAddress> dnsServers = properties != null ? properties.getDnsServers() : null;
        List<InetAddress> servers = dnsServers == null ? Collections.<InetAddress>emptyList() : dnsServers;
        ArrayList<String> formatted = new ArrayList<>();
        for (InetAddress address : servers) {
            String hostAddress = address.getHostAddress();
            String entry;
            if (hostAddress != null) {
                if (address instanceof Inet6Address) {
                    entry = "[" + hostAddress + "]:53";
                } else {
                    entry = hostAddress.concat(":53");
                }
            } else {
                entry = null;
            }
            if (entry != null) {
                formatted.add(entry);
            }
        }
        ArrayList<String> foreign = new ArrayList<>();
        for (String entry : formatted) {
            if (!Objects.equals(entry, own)) {
                foreign.add(entry);
            }
        }
        List<String> unique = new ArrayList<>(new LinkedHashSet<>(foreign));
        try {
            RenreNo.setDNSFallbacks(String.join(",", unique));
        } catch (Throwable e) {
            Log.w("DalletoVpn", "dns: fallbacks refused");
        }
    }

    /**
     * Bumps the session first, so worker threads fail isActive and startCore while teardown runs.
     * It then stops watching, cancels the speed test, shuts the executor down (probe then fails
     * until start makes a new one), stops the core under coreLock, resets DNS and closes the
     * tunnel.
     */
    public final void stopVpn(int command, Integer startId) {
        synchronized (lifecycleLock) {
            session.incrementAndGet();
            stopWatching();
            ProxyProbeConfig.cancelSpeedTest("service");
            executor.shutdownNow();
            synchronized (coreLock) {
                try {
                    ProxyProbeConfig.callXray("stopXray", new JSONObject());
                } catch (Throwable ignored) {
                }
                server = null;
                balancerTargets = Collections.emptyMap();
            }
            currentServer = null;
            try {
                RenreNo.resetDNS();
            } catch (Throwable ignored) {
            }
            state = VpnState.OFF;
            try {
                WidgetRefresher.refreshAll(this);
            } catch (Throwable e) {
                VpnUtilKt.logError("widget", e);
            }
            try {
                TileService.requestListeningState(this, new ComponentName(this, DalletoTileService.class));
            } catch (Throwable ignored) {
            }
            try {
                ParcelFileDescriptor old = this.tunnel;
                if (old != null) {
                    old.close();
                }
            } catch (Throwable ignored) {
            }
            this.tunnel = null;
            // Foreground is dropped only if no newer command has arrived since this stop began, so
            // a START received meanwhile keeps its notification. A null startId stops the service
            // outright; otherwise stopSelfResult stops only when startId is the latest one.
            if (commandCounter.get() == command) {
                stopForeground(Service.STOP_FOREGROUND_REMOVE);
            }
            if (startId != null) {
                stopSelfResult(startId);
            } else {
                stopSelf();
            }
        }
    }

    /**
     * "auto" surveys on any network, "wifi" only on unmetered ones, and any other value never.
     */
    public final boolean shouldUseAuto(boolean metered) {
        return options.surveyNetworks.equals("auto") || options.surveyNetworks.equals("wifi") && !metered;
    }

    /**
     * Considers speeds measured in the last 6 h (21,600,000 ms). It needs at least two, and every
     * one must be under 3.0. For example 2.1 and 2.8 give true, 2.1 and 3.0 give false, and a
     * single reading gives false.
     */
    public final boolean allSlow() {
        long now = System.currentTimeMillis();
        ArrayList<Double> speeds = new ArrayList<>();
        for (ServerMeasurement measurement : measurements.values()) {
            if (measurement.speed > 0.0 && now - measurement.measuredAt < 21600000L) {
                speeds.add(measurement.speed);
            }
        }
        if (speeds.size() >= 2) {
            for (Double speed : speeds) {
                if (!(speed < 3.0)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the port of the existing resolver, or builds one that reads networkResolvers and
     * binds sockets through bindToNetwork. If construction throws, the result is null, and start
     * then leaves the tunnel on options.dns.
     */
    public final Integer startResolver() {
        synchronized (regionCache) {
            LocalDnsServer existing = this.dnsServer;
            if (existing != null) {
                return existing.port;
            }
            LocalDnsServer created;
            try {
                created = new LocalDnsServer(new BoundRef0(0, this, DalletoVpnService.class, "networkResolvers",
                        "networkResolvers()Ljava/util/List;", 0, 0, 1),
                        new BoundRef1(1, this, DalletoVpnService.class, "bindToNetwork",
                        "bindToNetwork(Ljava/net/DatagramSocket;)Z", 0, 0, 5));
            } catch (Throwable e) {
                created = null;
            }
            if (created == null) {
                return null;
            }
            this.dnsServer = created;
            return created.port;
        }
    }

    // Median latency plus a quarter of the spread.
    public final Long latencyEstimate(String host) {
        List<Long> samples = latencies.get(host);
        if (samples == null) {
            samples = Collections.emptyList();
        }
        if (samples.isEmpty()) {
            return null;
        }
        List<Long> sorted = new ArrayList<>(samples);
        Collections.sort(sorted);
        int middle = sorted.size() / 2;
        double median;
        if (sorted.size() % 2 == 1) {
            median = sorted.get(middle).longValue();
        } else {
            long lower = sorted.get(middle - 1).longValue();
            median = (sorted.get(middle).longValue() + lower) / 2.0;
        }
        // The median plus a quarter of the max-min spread, rounded. For example [100, 120, 400]
        // gives 120 + 75 = 195, and [100, 200] gives 150 + 25 = 175. No samples gives null.
        double estimate = (sorted.get(sorted.size() - 1).longValue() - sorted.get(0).longValue()) * 0.25 + median;
        if (!Double.isNaN(estimate)) {
            return Math.round(estimate);
        }
        throw new IllegalArgumentException("Cannot round NaN value.");
    }

    public final void stopWatching() {
        // Clearing running first makes isActive false for every thread, even before the session
        // changes. Unregistering a callback that was never registered throws, which is swallowed,
        // so this is safe to call on a fresh service.
        running = false;
        Thread thread = watchThread;
        if (thread != null) {
            thread.interrupt();
        }
        watchThread = null;
        for (Thread worker : workers) {
            worker.interrupt();
        }
        workers = Collections.emptyList();
        try {
            connectivity().unregisterNetworkCallback(networkWatcher);
        } catch (Throwable ignored) {
        }
        synchronized (networks) {
            networks.clear();
        }
        network = null;
    }

    // Moves the running core's balancer to another server without dropping connections.
    public final boolean swapTarget(int generation, String host) {
        // Refuses when the calling thread belongs to an old session, when the core was restarted
        // after the caller read generation, when no core runs or host is already current, or when
        // host has no balancer target in the current config. On success it resets the per-server
        // latency, speed and sample state, as startCore does.
        synchronized (coreLock) {
            Integer own = threadSession.get();
            if (own != null && own.intValue() != session.get()) {
                return false;
            }
            if (generation != configGeneration.get()) {
                return false;
            }
            if (this.server == null || Objects.equals(host, this.server)) {
                return false;
            }
            String target = balancerTargets.get(host);
            if (target == null) {
                return false;
            }
            try {
                JSONObject request = new JSONObject().put("balancerTag", "auto").put("target", target);
                ProxyProbeConfig.callXray("overrideBalancerTarget", request);
            } catch (Throwable e) {
                return false;
            }
            this.server = host;
            currentServer = host;
            lastLatency = -1L;
            bestLatency = -1L;
            lastSpeed = 0.0;
            slowStreak = 0;
            samples.clear();
            VpnUtilKt.appendLog("\u0421\u0435\u0440\u0432\u0435\u0440: " + UrlLabeler.buildLabel(host)
                    + ", \u0431\u0435\u0437 \u0440\u0430\u0437\u0440\u044b\u0432\u0430 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0439");
            return true;
        }
    }

    /**
     * The current options are copied with the fields passed from updated: checkSeconds,
     * fasterSearch, batterySaver, fastSwitch, surveyNetworks, spareServers, localExitServers and
     * surveyData. wasOff is read before the lock, and turning the search on with a pool present
     * clears skipReason and schedules a survey 90 s out.
     */
    public final void applyOptions(VpnOptions updated) {
        boolean wasOff = this.options.fasterSearch <= 0;
        synchronized (optionsLock) {
            VpnOptions old = this.options;
            this.options = VpnOptions.copy(old, 0, updated.checkSeconds, updated.fasterSearch, updated.batterySaver,
                    updated.fastSwitch, updated.surveyNetworks, updated.spareServers, updated.localExitServers,
                    updated.surveyData, 6749295);
        }
        if (wasOff && updated.fasterSearch > 0 && !pool.isEmpty()) {
            skipReason = "";
            nextSurveyAt = SystemClock.elapsedRealtime() + 90000L;
        }
    }

    /**
     * Runs ProbeCall on the executor and waits at most timeout ms for its Boolean. A timeout,
     * failure or interrupt cancels the task with interruption and records a message in probeError.
     * A shut-down executor is rejected at submit and also returns false.
     */
    public final boolean probe(int timeout, String url) {
        Future<?> future;
        long limit;
        try {
            future = executor.submit(new ProbeCall(timeout, this, url));
            limit = timeout;
        } catch (RejectedExecutionException e) {
            probeError = "\u043d\u0435\u0442 \u043f\u043e\u0442\u043e\u043a\u0430 \u0434\u043b\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438";
            return false;
        }
        try {
            Object result = future.get(limit, TimeUnit.MILLISECONDS);
            return (Boolean) result;
        } catch (Exception e) {
            future.cancel(true);
            probeError = "\u043d\u0435\u0442 \u043e\u0442\u0432\u0435\u0442\u0430 \u0437\u0430 " + timeout / 1000 + " \u0441";
            return false;
        }
    }

    /**
     * Switches only if the server is still the expected one, so two switchers cannot both act on a
     * stale view. The config must also match the current bypass level, and no swap may have failed
     * in this generation. After the swap the probe must pass while host is still current and the
     * generation is unchanged; then host moves to the front of the route. quiet skips the switch
     * count and timestamp. On failure it swaps back to the previous server if host is still
     * current.
     */
    public final boolean switchSeamless(String host, String expected, boolean quiet) {
        synchronized (switchLock) {
            String current = this.server;
            if (current != null) {
                if (!current.equals(expected)) {
                    return false;
                }
                int generation = configGeneration.get();
                int level = this.configLevel;
                int optionsLevel = options.bypassLevel;
                int failed = this.failedSwapGeneration;
                if (level == optionsLevel && failed != generation) {
                    if (!swapTarget(generation, host)) {
                        return false;
                    }
                    if (probeDefault(this, 6000, 2) && isActive() && Objects.equals(this.server, host)
                            && generation == configGeneration.get()) {
                        synchronized (this.routeLock) {
                            ArrayList<String> reordered = new ArrayList<>();
                            reordered.add(host);
                            for (String other : this.route) {
                                if (!Objects.equals(other, host)) {
                                    reordered.add(other);
                                }
                            }
                            this.route = reordered;
                        }
                        if (!quiet) {
                            switchCount++;
                            switchTimes.addLast(SystemClock.elapsedRealtime());
                        }
                        VpnUtilKt.appendLog("\u041f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0438\u043b\u0441\u044f \u043d\u0430 "
                                + UrlLabeler.buildLabel(host)
                                + " \u0431\u0435\u0437 \u0440\u0430\u0437\u0440\u044b\u0432\u0430 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0439");
                        setState(VpnState.CONNECTED);
                        return true;
                    }
                    if (Objects.equals(this.server, host)) {
                        swapTarget(generation, current);
                    }
                    return false;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Tries a balancer swap under the same conditions as switchSeamless, and otherwise restarts
     * the core, which also happens when host is already current. It waits 800 ms, then probes;
     * success moves host to the front of the route and counts a switch only if the server changed.
     */
    public final boolean switchTo(int timeout, String host) {
        String previous = this.server;
        int generation = this.configGeneration.get();
        boolean swapped;
        if (!Objects.equals(host, previous)) {
            int level = this.configLevel;
            int optionsLevel = options.bypassLevel;
            int failed = this.failedSwapGeneration;
            swapped = level == optionsLevel && failed != generation && swapTarget(generation, host);
        } else {
            swapped = false;
        }
        if (!swapped) {
            try {
                startCore(host);
            } catch (Throwable e) {
                return false;
            }
        }
        if (sleepInterruptibly(800L) && probeDefault(this, timeout, 2)) {
            synchronized (this.routeLock) {
                ArrayList<String> reordered = new ArrayList<>();
                reordered.add(host);
                for (String other : this.route) {
                    if (!Objects.equals(other, host)) {
                        reordered.add(other);
                    }
                }
                this.route = reordered;
            }
            if (!Objects.equals(host, previous)) {
                switchCount++;
                switchTimes.addLast(SystemClock.elapsedRealtime());
                VpnUtilKt.appendLog("\u041f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0438\u043b\u0441\u044f \u043d\u0430 "
                        .concat(UrlLabeler.buildLabel(host)));
            }
            setState(VpnState.CONNECTED);
            return true;
        }
        // A swap that fails its probe marks this generation, so later switches restart the core
        // until startCore bumps the generation.
        if (swapped) {
            this.failedSwapGeneration = generation;
        }
        return false;
    }

    public final void useNetwork(Network next) {
        // changed is true only when a different network was already set. The first network after
        // start triggers a reconnect only if the service was showing WAITING_NETWORK.
        boolean changed = this.network != null && !Objects.equals(this.network, next);
        boolean wasWaiting = state == VpnState.WAITING_NETWORK;
        this.network = next;
        // Tells the system which network carries the tunnel, and refreshes DNS fallbacks from that
        // network's link properties.
        setUnderlyingNetworks(new Network[]{next});
        updateDnsFallbacks(connectivity().getLinkProperties(next));
        if (running && (changed || wasWaiting)) {
            int attempt = reconnectCounter.incrementAndGet();
            newThread("dalleto-reconnect", new ReconnectTask(attempt, 0, this)).start();
        }
    }

    // Flags the server once its latency stays well above the best seen on this line.
    public final void checkLineLatency() {
        long latency = lastLatency;
        if (latency > 0L) {
            long best = bestLatency;
            if (best <= 0L || latency < best) {
                bestLatency = latency;
            }
            // slowLine is set once the best latency seen exceeds 2 s. Start clears it, and so does the watchdog once the line is quick again.
            if (!slowLine && bestLatency > 2000L) {
                if (!slowLine) {
                    Log.i("DalletoVpn", "watch: line slow, longer deadlines");
                }
                slowLine = true;
            }
            // bestLatency holds the lowest positive latency seen. A reading counts as slow when it
            // is over three times that floor and more than 800 ms above it. With a floor of 300,
            // 1200 counts, while 1000 resets the streak because it is only 700 above. Three slow
            // readings in a row reset the streak and, outside slowUntil, set wantsBetterServer.
            long floor = bestLatency;
            int streak;
            if (latency > 3L * floor && latency - floor > 800L) {
                streak = slowStreak + 1;
            } else {
                streak = 0;
            }
            slowStreak = streak;
            if (streak >= 3) {
                slowStreak = 0;
                if (SystemClock.elapsedRealtime() >= slowUntil) {
                    VpnUtilKt.appendLog("\u0421\u0435\u0440\u0432\u0435\u0440 \u0441\u0442\u0430\u043b \u043c\u0435\u0434\u043b\u0435\u043d\u043d\u044b\u043c, \u0438\u0449\u0443 \u043b\u0443\u0447\u0448\u0435");
                    wantsBetterServer = true;
                }
            }
        }
    }

    /**
     * Looks for any network with INTERNET and NOT_VPN capabilities. If the query throws, the
     * answer is true, so start shows CHECKING rather than WAITING_NETWORK.
     */
    public final boolean hasValidatedNetwork() {
        try {
            ConnectivityManager manager = connectivity();
            Network[] allNetworks = manager.getAllNetworks();
            for (Network candidate : allNetworks) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(candidate);
                if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable e) {
            return true;
        }
    }

    public final boolean requestBackgroundSync(boolean networkChanged, boolean trouble) {
        long now = SystemClock.elapsedRealtime();
        AtomicLong last = lastSyncAt;
        long previous = last.get();
        // Grants at most one sync per 15 min (900,000 ms); the first call is always granted
        // because the stamp starts at 0. Of concurrent callers that pass the time check, the
        // compare-and-set lets only one through. Once the slot is claimed the result is true even
        // if startService throws.
        if (previous != 0L && now - previous < 900000L || !last.compareAndSet(previous, now)) {
            return false;
        }
        try {
            startService(new Intent(this, DalletoBackgroundTask.class).putExtra("networkChanged", networkChanged)
                    .putExtra("trouble", trouble));
        } catch (Throwable e) {
            Log.w("DalletoVpn", "background sync: ".concat(e.getClass().getSimpleName()));
        }
        return true;
    }

    /**
     * All under lifecycleLock, so it cannot interleave with stopVpn. Any Exception on the way
     * reports failure for requestToken, stores a readable lastError and runs stopVpn for this
     * command and startId.
     */
    public final void start(int startId, int command, int requestToken) {
        synchronized (lifecycleLock) {
            try {
                ProxyProbeConfig.cancelSpeedTest("service");
                stopWatching();
                // Bumping the session first makes isActive, sleepInterruptibly and startCore fail for threads
                // left over from the previous run.
                session.incrementAndGet();
                networkEpoch.incrementAndGet();
                measurements.clear();
                latencies.clear();
                measured = Collections.emptyList();
                wantsBetterServer = false;
                nextSurveyAt = 0L;
                surveyStartedAt = 0L;
                slowUntil = 0L;
                refreshIntervalMs = 600000L;
                meteredSurveyAt = 0L;
                pendingTarget = null;
                weakMoveAfter = 0L;
                loadSurveyData();
                slowLine = false;
                minBypassLevel = options.bypassLevel;
                // The executor is replaced because stopVpn and the line above shut it down, and
                // probe needs a live one.
                executor.shutdownNow();
                executor = Executors.newCachedThreadPool();
                // The local resolver is started only when ProxyProbeConfig.resolveDnsIps returns
                // non-null. dnsPort stays null otherwise, and also when startResolver fails.
                dnsPort = ProxyProbeConfig.resolveDnsIps(options,
                        new BoundRef1(1, this, DalletoVpnService.class, "regionList",
                        "regionList(Ljava/lang/String;)Ljava/util/List;", 0, 0, 2)) != null ? startResolver() : null;
                VpnService.Builder builder = new VpnService.Builder();
                applyAppFilter(builder);
                // The tunnel DNS is the local resolver's in-tunnel address when it runs. Otherwise
                // it is options.dns, except that a dns containing ':' without IPv6 routing is
                // replaced by a fixed IPv4 resolver, because the tunnel would have no IPv6 route
                // to reach it.
                VpnService.Builder configured = builder.setSession("Dalleto").setMtu(options.mtu)
                        .addAddress("10.111.222.1", 30)
                        .addRoute("0.0.0.0", 0)
                        .addDnsServer(dnsPort != null ? "10.111.222.2"
                                : !options.ipv6 && options.dns.indexOf(':') >= 0 ? "1.1.1.1" : options.dns);
                if (options.ipv6) {
                    configured.addAddress("fd00:7e:c7::1", 126).addRoute("::", 0);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ApiCompat.applyBuilderDefaults(configured);
                }
                ParcelFileDescriptor old = this.tunnel;
                // The new interface is established before the old descriptor is closed, and a null
                // result means the user has not granted VPN permission.
                ParcelFileDescriptor descriptor = configured.establish();
                if (descriptor == null) {
                    throw new IllegalStateException("\u041d\u0435\u0442 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f \u043d\u0430 VPN");
                }
                this.tunnel = descriptor;
                if (old != null) {
                    try {
                        old.close();
                    } catch (Throwable ignored) {
                    }
                }
                VpnUtilKt.registerDialer();
                RenreNo.setDNS(protector, options.dns.concat(":53"));
                Network current = this.network;
                updateDnsFallbacks(current != null ? connectivity().getLinkProperties(current) : null);
                List<String> currentRoute = route;
                // An empty route aborts the start through the failure path, because the core needs
                // a first server.
                if (currentRoute.isEmpty()) {
                    throw new NoSuchElementException("List is empty.");
                }
                startCore(currentRoute.get(0));
                switchCount = 0;
                VpnUtilKt.resetSession();
                lastError = null;
                // The state is set before the network callback is registered. pickBestNetwork or
                // useNetwork may then move it to WAITING_NETWORK or start a reconnect once the
                // callback reports networks.
                setState(hasValidatedNetwork() ? VpnState.CHECKING : VpnState.WAITING_NETWORK);
                NetworkRequest request = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    connectivity().registerBestMatchingNetworkCallback(request, networkWatcher, new Handler(Looper.getMainLooper()));
                } else {
                    connectivity().registerNetworkCallback(request, networkWatcher);
                }
                running = true;
                // The first survey is scheduled 90 s after start, and only when there is a pool
                // and the search is on. Clearing skipReason makes reportSkipped log the reason
                // once again for this run.
                if (!pool.isEmpty() && options.fasterSearch > 0) {
                    nextSurveyAt = SystemClock.elapsedRealtime() + 90000L;
                }
                skipReason = "";
                if (options.fasterSearch <= 0) {
                    reportSkipped("off", "\u041e\u043f\u0440\u043e\u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u0432 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d: \u00ab\u0418\u0441\u043a\u0430\u0442\u044c \u0441\u0435\u0440\u0432\u0435\u0440 \u0431\u044b\u0441\u0442\u0440\u0435\u0435\u00bb \u2014 \u0412\u044b\u043a\u043b",
                            "the search for a faster server is off");
                } else if (pool.isEmpty()) {
                    reportSkipped("no pool",
                            "\u041e\u043f\u0440\u043e\u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u0432 \u043d\u0435 \u0438\u0434\u0451\u0442: \u0441\u0435\u0440\u0432\u0435\u0440 \u0432\u044b\u0431\u0440\u0430\u043d \u0432\u0440\u0443\u0447\u043d\u0443\u044e \u0438\u043b\u0438 \u0430\u0432\u0442\u043e\u043f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u043e",
                            "nowhere to move: a hand-picked server or auto-switch off");
                }
                Thread watcher = newThread("dalleto-watch", new ServerSurveyTask(this, 0));
                watcher.start();
                watchThread = watcher;
                // Success is reported once the watch thread runs, before the four worker threads
                // start.
                VpnUtilKt.reportStart(requestToken, 1);
                List<Thread> threads = Arrays.asList(newThread("dalleto-subs", new ServerSurveyTask(this, 1)),
                        newThread("dalleto-scout", new ServerSurveyTask(this, 2)),
                        newThread("dalleto-rate", new ServerSurveyTask(this, 3)),
                        newThread("dalleto-speed", new ServerSurveyTask(this, 4)));
                for (Thread thread : threads) {
                    thread.start();
                }
                workers = threads;
            } catch (Exception e) {
                VpnUtilKt.logError("start failed", e);
                lastError = VpnUtilKt.humanizeError(e);
                VpnUtilKt.reportStart(requestToken, 2);
                stopVpn(command, startId);
            }
        }
    }

    // True when the app moves more than 100 KB/s over a five-second window.
    public final boolean hasTraffic() {
        int myUid = android.os.Process.myUid();
        long received = TrafficStats.getUidRxBytes(myUid);
        long before = TrafficStats.getUidTxBytes(myUid) + received;
        // An interrupted or stale sleep counts as traffic, so callers wait rather than act. For
        // example 600,000 bytes over the 5 s come to 120,000 B/s, which is above 100,000.
        if (!sleepInterruptibly(5000L)) {
            return true;
        }
        long receivedAfter = TrafficStats.getUidRxBytes(myUid);
        return (TrafficStats.getUidTxBytes(myUid) + receivedAfter - before) * 1000L / 5000L > 100000L;
    }

    /**
     * checkSeconds in ms, tripled when the battery saver is on and the screen is off. For example
     * 30 s becomes 90 s.
     */
    public final long checkInterval() {
        boolean saving = options.batterySaver && !getSystemService(PowerManager.class).isInteractive();
        return options.checkSeconds * 1000L * (saving ? 3 : 1);
    }

    /**
     * In "only" mode with a non-empty list, the app itself and the listed apps are allowed into
     * the tunnel. In any other mode the listed apps are excluded. Each unknown package is skipped
     * on its own, and an empty list leaves every app in the tunnel.
     */
    public final void applyAppFilter(VpnService.Builder builder) throws PackageManager.NameNotFoundException {
        boolean onlyListed = options.appMode.equals("only") && !options.apps.isEmpty();
        if (onlyListed) {
            builder.addAllowedApplication(getPackageName());
        }
        for (String app : options.apps) {
            try {
                if (onlyListed) {
                    builder.addAllowedApplication(app);
                    continue;
                }
                builder.addDisallowedApplication(app);
            } catch (Throwable ignored) {
            }
        }
    }

    public final ConnectivityManager connectivity() {
        return getSystemService(ConnectivityManager.class);
    }

    /**
     * Threads not tied to a session follow running alone; tied threads also need their session to
     * be the current one.
     */
    public final boolean isActive() {
        Integer own = threadSession.get();
        if (running) {
            if (own != null) {
                int current = session.get();
                if (own.intValue() != current) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Channel setup runs on API 26+, and API 34+ goes through ApiCompat. Notification id 1 is the
     * one setState later replaces.
     */
    public final void goForeground() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 26) {
            NotificationChannels.prepare();
            manager.createNotificationChannel(NotificationChannels.channel());
        }
        Notification notification = buildNotification("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0430\u044e\u0441\u044c");
        if (sdk >= 34) {
            ApiCompat.startInForeground(this, notification);
            return;
        }
        startForeground(1, notification);
    }

    /**
     * Needs a measurement with a latency of zero or more, so speed-only entries seeded by
     * loadSurveyData (latency -1) give null. Recorded samples, when present, take precedence over
     * the stored latency.
     */
    public final Long latencyOf(String host) {
        ServerMeasurement measurement = measurements.get(host);
        if (measurement != null) {
            long latency = measurement.latency;
            if (latency >= 0L) {
                Long estimate = latencyEstimate(host);
                return estimate != null ? estimate.longValue() : latency;
            }
        }
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Publishes the instance for protector, which needs a live VpnService to call protect.
        current = this;
    }

    @Override
    public final void onDestroy() {
        if (current == this) {
            current = null;
        }
        // The current command number is passed so stopVpn also drops the foreground notification.
        if (state != VpnState.OFF) {
            stopVpn(commandCounter.get(), null);
        }
        // The resolver is closed under the same lock startResolver uses and then cleared, so a
        // later startResolver builds a fresh one.
        synchronized (regionCache) {
            LocalDnsServer resolver = this.dnsServer;
            if (resolver != null) {
                resolver.closed = true;
                try {
                    resolver.socket.close();
                } catch (Throwable ignored) {
                }
                resolver.executor.shutdownNow();
            }
            this.dnsServer = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        // Bumping the counter means any stopVpn holding an older command number leaves foreground
        // alone; the ServiceRunnable then runs off the calling thread.
        commandCounter.incrementAndGet();
        new Thread(new ServiceRunnable(26, this)).start();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Each call takes a new command number, which later decides whether stopVpn may drop
        // foreground.
        int command = commandCounter.incrementAndGet();
        int token = intent != null ? intent.getIntExtra("token", 0) : 0;
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            if (action.equals("com.dalleto.app.STOP")) {
                StopCommand task = new StopCommand(this, startId, command);
                new Thread(new CommandRunnable(this, command, task, token)).start();
                return Service.START_STICKY;
            }
            // START saves the raw route, pool and options extras for later restarts and goes
            // foreground at once, before the start thread runs. The StartCommand gets mode 0 here
            // and mode 1 on the stored-config path below.
            if (action.equals("com.dalleto.app.START")) {
                ArrayList<String> routeList = parseList(intent.getStringExtra("route"));
                ArrayList<String> poolList = parseList(intent.getStringExtra("pool"));
                String optionsJson = intent.getStringExtra("options");
                VpnUtilKt.saveConfig(this, intent.getStringExtra("route"), intent.getStringExtra("pool"),
                        intent.getStringExtra("options"));
                goForeground();
                StartCommand task = new StartCommand(this, routeList, poolList, optionsJson, token, startId, command, 0);
                new Thread(new CommandRunnable(this, command, task, token)).start();
                return Service.START_STICKY;
            }
        }
        // A null intent, as on a sticky restart, or an unknown action rebuilds the run from the
        // sealed values in the "dalleto.vpn" preferences.
        SharedPreferences preferences = getSharedPreferences("dalleto.vpn", Context.MODE_PRIVATE);
        ArrayList<String> routeList = parseList(decodeStored(preferences.getString("route", null)));
        ArrayList<String> poolList = parseList(decodeStored(preferences.getString("pool", null)));
        String optionsJson = decodeStored(preferences.getString("options", null));
        goForeground();
        StartCommand task = new StartCommand(this, routeList, poolList, optionsJson, token, startId, command, 1);
        new Thread(new CommandRunnable(this, command, task, token)).start();
        return Service.START_STICKY;
    }

    /**
     * Logs and appends only when the reason changes, so each reason is reported once until start
     * clears skipReason.
     */
    public final void reportSkipped(String reason, String message, String logText) {
        if (!Objects.equals(this.skipReason, reason)) {
            this.skipReason = reason;
            Log.i("DalletoVpn", "survey: skipped (" + logText + ")");
            if (message != null) {
                VpnUtilKt.appendLog(message);
            }
        }
    }

    /**
     * Tapping opens MainActivity, and the action sends the STOP action back to this service.
     * setOnlyAlertOnce keeps the frequent setState updates from alerting again.
     */
    public final Notification buildNotification(String text) {
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, DalletoVpnService.class).setAction("com.dalleto.app.STOP"), PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? NotificationChannels.builder(this) : new Notification.Builder(this))
                .setContentTitle(getString(com.dalleto.app.R.string.app_name)).setContentText(text)
                .setSmallIcon(android.R.drawable.ic_lock_lock).setContentIntent(open).setOngoing(true)
                .setOnlyAlertOnce(true);
        String disconnect = localized("\u041e\u0442\u043a\u043b\u044e\u0447\u0438\u0442\u044c", "Disconnect");
        return builder.addAction(new Notification.Action.Builder(null, disconnect, stop).build()).build();
    }

    /**
     * No network, or no capabilities for it, counts as metered.
     */
    public final boolean isMetered() {
        Network current = this.network;
        if (current == null) {
            return true;
        }
        NetworkCapabilities capabilities = connectivity().getNetworkCapabilities(current);
        return !(capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
    }

    // Estimated time cost of a server: a fixed-size transfer at its expected speed plus two round trips.
    public final double expectedCost(String host) {
        // Without a latency estimate the cost is only defined for the current server with a
        // positive lastLatency; every other host is Double.MAX_VALUE.
        Long measured = latencyOf(host);
        long latency;
        if (measured != null) {
            latency = measured;
        } else {
            if (!Objects.equals(host, server) || lastLatency <= 0L) {
                return Double.MAX_VALUE;
            }
            latency = lastLatency;
        }
        long now = System.currentTimeMillis();
        ArrayList<SpeedSample> samples = new ArrayList<>();
        for (ServerMeasurement measurement : measurements.values()) {
            if (measurement.speed > 0.0) {
                samples.add(new SpeedSample(measurement.speed, now - measurement.measuredAt));
            }
        }
        ServerMeasurement own = measurements.get(host);
        SpeedSample ownSample;
        double liveSpeed;
        if (own != null && own.speed > 0.0) {
            ownSample = new SpeedSample(own.speed, now - own.measuredAt);
        } else if (Objects.equals(host, server) && (liveSpeed = lastSpeed) > 0.0) {
            ownSample = new SpeedSample(liveSpeed, 0L);
        } else {
            ownSample = null;
        }
        ArrayList<Double> recent = new ArrayList<>();
        for (SpeedSample sample : samples) {
            if (sample.speed > 0.0 && sample.age < 86400000L) {
                recent.add(sample.speed);
            }
        }
        // The median comes from measured speeds under 24 h old; with fewer than three it is 2.0.
        Collections.sort(recent);
        double median;
        if (recent.size() < 3) {
            median = 2.0;
        } else {
            int middle = recent.size() / 2;
            if (recent.size() % 2 == 1) {
                median = recent.get(middle);
            } else {
                double lower = recent.get(middle - 1);
                median = (recent.get(middle) + lower) / 2.0;
            }
        }
        Double top = null;
        for (SpeedSample sample : samples) {
            Double adjusted = SpeedMath.weightedSpeed(sample, median);
            if (adjusted != null) {
                top = top == null ? adjusted : Math.max(top, adjusted);
            }
        }
        double best = top != null ? top : 0.0;
        Double ownSpeed = SpeedMath.weightedSpeed(ownSample, median);
        Double estimate = null;
        // The estimate is the best weighted speed among all hosts, capped at the host's own
        // weighted speed divided by 0.75. When weightedSpeed gives null for the host's own sample,
        // the median stands in, but only if it is above 2.0. Otherwise speed defaults to 2.0.
        if (ownSpeed == null) {
            if (median > 2.0) {
                double value = median;
                estimate = Math.min(!(best > 0.0) ? value : best, value / 0.75);
            }
        } else {
            double value = ownSpeed;
            estimate = Math.min(!(best > 0.0) ? value : best, value / 0.75);
        }
        double speed = estimate != null ? estimate : 2.0;
        if (latency >= 0L && !(speed <= 0.0)) {
            // For example speed 4 and latency 100 give 8/4 × 1000 + 200 = 2200, and the default
            // speed 2.0 with latency 150 gives 4300.
            return 8.0 / speed * 1000.0 + 2L * latency;
        }
        return Double.MAX_VALUE;
    }

    /**
     * True only if the full sleep finished and the run is still active. An interrupt returns false
     * and leaves the thread's interrupt status cleared.
     */
    public final boolean sleepInterruptibly(long millis) {
        try {
            Thread.sleep(millis);
            return isActive();
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Same 6 h freshness window as allSlow.
     */
    public final boolean hasFreshSpeed(String host) {
        ServerMeasurement measurement = measurements.get(host);
        return measurement != null && measurement.speed > 0.0
                && System.currentTimeMillis() - measurement.measuredAt < 21600000L;
    }

    /**
     * The log line appears only on a change, but widgets, the tile and the notification refresh on
     * every call. OFF returns before the notification, and WAITING_NETWORK also appends its text
     * to the app log each time.
     */
    public final void setState(VpnState newState) {
        if (DalletoVpnService.state != newState) {
            String name = newState.name().toLowerCase(Locale.ROOT);
            Log.i("DalletoVpn", "state=" + name);
        }
        DalletoVpnService.state = newState;
        try {
            WidgetRefresher.refreshAll(this);
        } catch (Throwable e) {
            VpnUtilKt.logError("widget", e);
        }
        try {
            TileService.requestListeningState(this, new ComponentName(this, DalletoTileService.class));
        } catch (Throwable ignored) {
        }
        String text;
        switch (newState) {
            case OFF:
                return;
            case CHECKING:
                text = localized("\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u044e \u0441\u0432\u044f\u0437\u044c",
                        "Checking the connection");
                break;
            case CONNECTED:
                text = localized("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u043e", "Connected");
                break;
            case RECOVERING:
                text = localized("\u041f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0430\u044e\u0441\u044c",
                        "Reconnecting");
                break;
            case WAITING_NETWORK:
                text = localized("\u041d\u0435\u0442 \u0441\u0435\u0442\u0438, \u0436\u0434\u0443", "No network, waiting");
                VpnUtilKt.appendLog(text);
                break;
            default:
                throw new IllegalStateException();
        }
        try {
            getSystemService(NotificationManager.class).notify(1, buildNotification(text));
        } catch (Throwable e) {
            VpnUtilKt.logError("notification", e);
        }
    }

    /**
     * Busy while a probe started less than 30 s ago is running, or while busyCount is positive.
     * Traffic (live transfers or a request within 3 s) counts as busy only for the first 30 s of a
     * busy stretch. For example a long download is busy for 30 s and then not, until 30 s of quiet
     * resets busySince.
     */
    public final boolean isBusy() {
        if ((activeProbes.get() <= 0 || SystemClock.elapsedRealtime() - probeStartedAt >= 30000L) && busyCount.get() <= 0) {
            long now = SystemClock.elapsedRealtime();
            if (activeTransfers.get() == 0 && now - lastRequestAt >= 3000L) {
                if (now - lastRequestAt >= 30000L) {
                    busySince = 0L;
                }
            } else {
                if (busySince == 0L) {
                    busySince = now;
                }
                if (now - busySince < 30000L) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final boolean checkCurrent() {
        // Needs a running server, a network and an active run, and a probe that passes within 5 s.
        if (server != null && network != null && isActive() && probeDefault(this, 5000, 2)) {
            VpnUtilKt.appendLog("\u0421\u0432\u044f\u0437\u044c \u0447\u0435\u0440\u0435\u0437 " + UrlLabeler.buildLabel(server)
                    + " \u0432\u0435\u0440\u043d\u0443\u043b\u0430\u0441\u044c");
            setState(VpnState.CONNECTED);
            return true;
        }
        return false;
    }

    /**
     * Refuses a thread from an old session and a closed tunnel. It stops the old core first and
     * clears the server and targets, so a failed start leaves no server recorded. Bumping the
     * generation invalidates any swap based on the previous config.
     */
    public final void startCore(String host) throws JSONException {
        synchronized (coreLock) {
            Integer own = this.threadSession.get();
            if (own != null) {
                int current = session.get();
                if (own.intValue() != current) {
                    throw new IllegalStateException("\u0421\u0435\u0441\u0441\u0438\u044f \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u043b\u0430\u0441\u044c");
                }
            }
            ParcelFileDescriptor fd = this.tunnel;
            if (fd == null) {
                throw new IllegalStateException("\u0422\u0443\u043d\u043d\u0435\u043b\u044c \u0437\u0430\u043a\u0440\u044b\u0442");
            }
            try {
                ProxyProbeConfig.callXray("stopXray", new JSONObject());
            } catch (Throwable ignored) {
            }
            this.server = null;
            balancerTargets = Collections.emptyMap();
            this.configGeneration.incrementAndGet();
            VpnOptions snapshot = this.options;
            // Route, pool and spare servers, deduplicated in first-seen order and without host,
            // give up to 15 spares; host always comes first in the config. For example a route [A,
            // B] with pool [B, C] starting on A gives [A, B, C].
            ArrayList<String> known = new ArrayList<>(this.route);
            known.addAll(pool);
            known.addAll(snapshot.spareServers);
            ArrayList<String> others = new ArrayList<>();
            for (String candidate : known) {
                if (!Objects.equals(candidate, host)) {
                    others.add(candidate);
                }
            }
            List<String> unique = new ArrayList<>(new LinkedHashSet<>(others));
            List<String> spares = new ArrayList<>(unique.subList(0, Math.min(15, unique.size())));
            CoreConfig config;
            try {
                ArrayList<String> servers = new ArrayList<>(Collections.singletonList(host));
                servers.addAll(spares);
                config = ProxyProbeConfig.buildConfig(servers, fd.getFd(), snapshot, VpnUtilKt.geoDirIfReady(this),
                        new BoundRef1(1, this, DalletoVpnService.class, "regionList",
                        "regionList(Ljava/lang/String;)Ljava/util/List;", 0, 0, 3), this.dnsPort);
                JSONObject request = new JSONObject().put("xrayJson", config.json);
                ProxyProbeConfig.callXray("runXray", request);
            } catch (CoreException e) {
                if (spares.isEmpty()) {
                    throw e;
                }
                // The core rejected the spares; start with the chosen server alone.
                Log.w("DalletoVpn", "core: spares rejected, one server");
                config = ProxyProbeConfig.buildConfig(Collections.singletonList(host), fd.getFd(), snapshot, VpnUtilKt.geoDirIfReady(this),
                        new BoundRef1(1, this, DalletoVpnService.class, "regionList",
                        "regionList(Ljava/lang/String;)Ljava/util/List;", 0, 0, 4), this.dnsPort);
                JSONObject request = new JSONObject().put("xrayJson", config.json);
                ProxyProbeConfig.callXray("runXray", request);
            }
            // Recorded only after the core accepted a config. If the one-server retry also throws,
            // the exception propagates with server still null.
            configLevel = snapshot.bypassLevel;
            balancerTargets = (LinkedHashMap<String, String>) config.targets;
            this.server = host;
            currentServer = host;
            lastLatency = -1L;
            bestLatency = -1L;
            lastSpeed = 0.0;
            slowStreak = 0;
            samples.clear();
            VpnUtilKt.appendLog("\u0421\u0435\u0440\u0432\u0435\u0440: " + UrlLabeler.buildLabel(host));
        }
    }

    /**
     * After a live options change the core restarts on the current server with them.
     */
    public final void reconnect() {
        // Mode 1 of ReconnectTask, while useNetwork uses mode 0; both draw attempt numbers from
        // the same counter.
        int attempt = reconnectCounter.incrementAndGet();
        newThread("dalleto-reconnect", new ReconnectTask(attempt, 1, this)).start();
    }

    // DNS servers of the network under the tunnel, for the local resolver.
    public final List<InetAddress> networkResolvers() {
        Network current = this.network;
        LinkProperties properties = current != null ? connectivity().getLinkProperties(current) : null;
        // No network, or no link properties for it, gives an empty list.
        return properties != null ? properties.getDnsServers() : Collections.<InetAddress>emptyList();
    }

    // Sends a resolver socket over the network under the tunnel; false when there is none.
    public final boolean bindToNetwork(DatagramSocket socket) {
        Network current = this.network;
        if (current == null) {
            return false;
        }
        try {
            // startResolver hands this method to LocalDnsServer as a bound reference. A failed
            // bind yields false instead of an exception.
            current.bindSocket(socket);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Type erasure makes the cast unchecked, so the original throwable is thrown unchanged. The
     * RuntimeException return type lets callers write "throw sneakyThrow(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
