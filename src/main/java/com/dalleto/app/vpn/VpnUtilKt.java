/*
 * Static helpers shared by the app's receivers, tile, jobs and modules, built on the static fields
 * of DalletoVpnService. They start or stop that service by intent, seal the route, pool and
 * options strings and store them in the dalleto.vpn preferences, and render status and geo data as
 * JSON strings. The events and failures collections are guarded by locking on themselves, and
 * every reader and writer here takes that lock first.
 */
package com.dalleto.app.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.Network;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;

import javax.crypto.Cipher;

import renreNo.DialerController;
import renreNo.RenreNo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import unnamed.EventLog;
import unnamed.Failure;
import unnamed.MeasuredSample;
import unnamed.RegexMatch;
import unnamed.SealKeyProvider;
import unnamed.CoreException;
import unnamed.UrlLabeler;
import unnamed.VpnState;

public final class VpnUtilKt {

    /**
     * Locking on the controller makes the check and set one step, so concurrent calls register it
     * with RenreNo at most once while dialerRegistered stays true.
     */
    public static final void registerDialer() {
        DialerController controller = DalletoVpnService.protector;
        synchronized (controller) {
            if (!DalletoVpnService.dialerRegistered) {
                RenreNo.registerDialerController(controller);
                DalletoVpnService.dialerRegistered = true;
            }
        }
    }

    public static final void recordMapping(int srcLocalPort, int dstSocksPort) {
        // A source port of 0 is not recorded.
        if (srcLocalPort != 0) {
            DalletoVpnService.portMappings.put(srcLocalPort, dstSocksPort);
        }
    }

    public static void stopVpn(Context context) {
        // Stopping goes through startService with the com.dalleto.app.STOP action, so the service
        // receives the request in onStartCommand instead of being stopped from outside.
        context.getClass();
        context.startService(new Intent(context, DalletoVpnService.class).setAction("com.dalleto.app.STOP"));
    }

    public static void startVpn(Context ctx) {
        // From API 26, a service started from the background, as from a receiver or tile, must use
        // startForegroundService and then call startForeground promptly; older releases use
        // startService.
        Intent intent = new Intent(ctx, DalletoVpnService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
    }

    public static boolean hasRouteConfig(Context ctx) {
        // Checks only that a non-empty route string is stored; the value is the sealed form
        // written by saveConfig and is not opened here.
        String route = ctx.getSharedPreferences("dalleto.vpn", Context.MODE_PRIVATE).getString("route", null);
        return !(route == null || route.length() == 0);
    }

    public static String trafficDayKey(int daysAgo) {
        // Counts back in local calendar days, so daysAgo 1 just after midnight names the previous
        // date, and Calendar.add carries across month and year ends. Locale.ROOT keeps the digits
        // ASCII whatever the device locale.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -daysAgo);
        Date day = calendar.getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        return "traffic." + format.format(day);
    }

    public static final void resetSession() {
        EventLog events = DalletoVpnService.events;
        synchronized (events) {
            events.clear();
        }
        HashMap failures = DalletoVpnService.failures;
        synchronized (failures) {
            failures.clear();
            // failuresSince always grows strictly, even if the clock went back or two resets fall
            // in the same millisecond: with 1000 stored and the clock at 900 it becomes 1001.
            // statusJson publishes it as failuresSession.
            DalletoVpnService.failuresSince = Math.max(System.currentTimeMillis(), DalletoVpnService.failuresSince + 1L);
        }
    }

    public static final void appendLog(String line) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
        String time = format.format(new Date());
        EventLog events = DalletoVpnService.events;
        synchronized (events) {
            events.addLast(time + "  " + line);
            // Держим только последние 40 записей.
            while (DalletoVpnService.events.size() > 40) {
                DalletoVpnService.events.removeFirst();
            }
        }
    }

    public static void saveConfig(Context context, String route, String pool, String opts) {
        // Each string is sealed separately by encryptSecret. A null input stays null, and
        // putString with null removes that key. All three keys are written in one edit, so they
        // are stored together or not at all.
        context.getClass();
        String sealedRoute = encryptSecret(route);
        String sealedPool = encryptSecret(pool);
        String sealedOpts = encryptSecret(opts);
        // Если хоть одно непустое значение не удалось зашифровать, ничего не сохраняем.
        if (!(route != null && sealedRoute == null) && !(pool != null && sealedPool == null)) {
            if (!(opts != null && sealedOpts == null)) {
                context.getSharedPreferences("dalleto.vpn", Context.MODE_PRIVATE).edit()
                        .putString("route", sealedRoute)
                        .putString("pool", sealedPool)
                        .putString("options", sealedOpts)
                        .apply();
            }
        }
    }

    public static final void logError(String line, Throwable error) {
        // Logs only the throwable's class name; its message is left out.
        Log.e("DalletoVpn", line + ": " + error.getClass().getSimpleName());
    }

    public static final boolean isRunning() {
        // Any state other than VpnState.OFF counts as running.
        return DalletoVpnService.state != VpnState.OFF;
    }

    public static String humanizeError(Exception error) {
        // Turns an exception into short Russian text for the user. A CoreException and a missing
        // message each get a fixed text. Otherwise the message is cut to 400 characters, matches
        // of the UrlLabeler patterns are replaced by bracketed labels, and the result is cut to
        // 200 characters.
        if (error instanceof CoreException) {
            return "Сервер не запустился: его настройки не подходят";
        }
        String message = error.getMessage();
        if (message == null) {
            return "Не удалось запустить VPN";
        }
        String seen = StringsKt.take(message, 400);
        // The patterns run in this order, each on the previous output, so each later pattern sees
        // the labels left by the earlier ones.
        String masked = UrlLabeler.URL_PATTERN.replace(seen, "[ссылка]");
        masked = UrlLabeler.UUID_PATTERN.replace(masked, "[ключ]");
        masked = UrlLabeler.IPV6_BRACKET_PATTERN.replace(masked, "[адрес]");
        masked = UrlLabeler.HOST_PATTERN.replace(masked, "[адрес]");
        masked = UrlLabeler.MAPPED_IPV4_PATTERN.replace(masked, "[адрес]");
        // Похожее на IPv6 прячем, только если там есть "::" или шестнадцатеричная буква;
        // иначе совпадение остаётся как есть.
        Matcher matcher = UrlLabeler.IPV6_PATTERN.toPattern().matcher(masked);
        // A hand-written replace loop for IPV6_PATTERN lets each match choose its own replacement;
        // text with no match is passed on as is.
        RegexMatch match = matcher.find(0) ? new RegexMatch(matcher, masked) : null;
        String result;
        if (match != null) {
            int length = masked.length();
            StringBuilder builder = new StringBuilder(length);
            int position = 0;
            do {
                Matcher found = match.matcher;
                builder.append(masked, position, found.start());
                String group = found.group();
                String replacement = "[адрес]";
                if (!StringsKt.contains(group, "::", false)) {
                    boolean hasHexLetter = false;
                    for (int index = 0; index < group.length(); index++) {
                        char lower = Character.toLowerCase(group.charAt(index));
                        if ('a' <= lower && lower < 'g') {
                            hasHexLetter = true;
                            break;
                        }
                    }
                    // Example: a match 12:30:45 has no :: and no letter a to f, so it is put back
                    // unchanged, while fe80::1 becomes [адрес].
                    if (!hasHexLetter) {
                        replacement = found.group();
                    }
                }
                builder.append((CharSequence) replacement);
                position = found.end();
                CharSequence input = match.input;
                // After an empty match, the next search starts one character later: a zero-length
                // match at index 5 resumes at 6 instead of looping forever, and a start past the
                // end stops the loop.
                int next = found.end() + (found.end() == found.start() ? 1 : 0);
                if (next <= input.length()) {
                    Matcher nextMatcher = found.pattern().matcher(input);
                    match = nextMatcher.find(next) ? new RegexMatch(nextMatcher, input) : null;
                } else {
                    match = null;
                }
            } while (position < length && match != null);
            if (position < length) {
                builder.append(masked, position, length);
            }
            result = builder.toString();
        } else {
            result = masked;
        }
        // IPv4 masking runs last, on the output of the IPv6 pass, and the final take caps the text
        // at 200 characters.
        return StringsKt.take(UrlLabeler.IPV4_PATTERN.replace(result, "[адрес]"), 200);
    }

    public static String geoStatusJson(Context ctx) throws JSONException {
        // Builds ready, updatedAt and bytes for the files named in DalletoVpnService.geoFiles
        // under filesDir/geo.
        ctx.getClass();
        File dir = new File(ctx.getFilesDir(), "geo");
        Iterable names = DalletoVpnService.geoFiles;
        ArrayList files = new ArrayList(CollectionsKt.collectionSizeOrDefault(names, 10));
        for (Object item : names) {
            String name = (String) item;
            files.add(new File(dir, name));
        }
        JSONObject putJson = new JSONObject().put("ready", VpnUtilKt.geoDirIfReady(ctx) != null);
        Iterator iterator = files.iterator();
        if (!iterator.hasNext()) {
            // An empty geoFiles list ends here with NoSuchElementException.
            throw new NoSuchElementException();
        }
        long lastModified = ((File) iterator.next()).lastModified();
        while (iterator.hasNext()) {
            long modified = ((File) iterator.next()).lastModified();
            if (lastModified > modified) {
                // updatedAt is the oldest modification time among the files; a missing file
                // reports 0 from lastModified and so pulls the value to 0.
                lastModified = modified;
            }
        }
        putJson = putJson.put("updatedAt", lastModified);
        int count = files.size();
        long bytes = 0L;
        for (int index = 0; index < count; ++index) {
            Object file = files.get(index);
            bytes += ((File) file).length();
        }
        String json = putJson.put("bytes", bytes).toString();
        return json;
    }

    public static String statusJson() throws JSONException {
        // Takes a snapshot of the service's static state for the app. It holds state as the
        // lowercased enum name, JSON null for an absent server or error, the event log, the
        // failure counts, and the measured samples with raw, latencyMs, mbps and at.
        JSONObject json = new JSONObject();
        String state = DalletoVpnService.state.name().toLowerCase(Locale.ROOT);
        json = json.put("state", state);
        Object raw = DalletoVpnService.currentServer;
        json = json.put("raw", raw == null ? JSONObject.NULL : raw).put("switches", DalletoVpnService.switchCount);
        Object lastError = DalletoVpnService.lastError;
        json = json.put("error", lastError == null ? JSONObject.NULL : lastError)
                .put("latencyMs", DalletoVpnService.lastLatency);
        EventLog events = DalletoVpnService.events;
        List eventList;
        synchronized (events) {
            // The list is copied under the lock, so the array is built from a stable copy while
            // appendLog may still run.
            eventList = CollectionsKt.toList(events);
        }
        json = json.put("events", new JSONArray(eventList));
        HashMap failures = DalletoVpnService.failures;
        synchronized (failures) {
            json.put("failures", new JSONObject(MapsKt.toMap(failures)));
            // Read under the same lock as failures, so the counts and the session stamp belong to
            // the same session; the stamp is sent as a string.
            json.put("failuresSession", String.valueOf(DalletoVpnService.failuresSince));
        }
        Iterable samples = DalletoVpnService.measured;
        ArrayList measured = new ArrayList(CollectionsKt.collectionSizeOrDefault(samples, 10));
        for (MeasuredSample sample : (Iterable<MeasuredSample>) samples) {
            measured.add(new JSONObject().put("raw", sample.raw).put("latencyMs", sample.latencyMs)
                    .put("mbps", sample.mbps).put("at", sample.at));
        }
        String result = json.put("measured", new JSONArray(measured)).toString();
        return result;
    }

    /** Шифрует строку ключом из хранилища; при ошибке возвращает null. */
    public static String encryptSecret(String plain) {
        if (plain == null) {
            return null;
        } else {
            Object sealed;
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The cipher picks a fresh IV for each call.
                cipher.init(Cipher.ENCRYPT_MODE, SealKeyProvider.INSTANCE.secretKey());
                // init generates a fresh IV that has to be kept: it is prepended to the ciphertext
                // so that the value can be opened later.
                byte[] iv = cipher.getIV();
                iv.getClass();
                byte[] bytes = plain.getBytes(Charsets.UTF_8);
                byte[] encrypted = cipher.doFinal(bytes);
                // The result is sealed1: followed by Base64 of the IV plus the ciphertext; the
                // AES/GCM output of doFinal also carries the authentication tag.
                sealed = "sealed1:" + Base64.encodeToString(
                    ArraysKt.plus(iv, encrypted),
                    2);

            } catch (Throwable e) {
                sealed = new Failure(e);
            }
            // Any throwable from key lookup or encryption yields null instead of propagating.
            return !(sealed instanceof Failure) ? (String) sealed : null;
        }
    }

    public static Network activeNetwork() {
        // Returns the service's network only while a service instance exists and the state is not
        // OFF; otherwise it returns null.
        DalletoVpnService current = DalletoVpnService.current;
        if (current != null) {
            if (VpnUtilKt.isRunning()) {
                return current.network;
            }
        }
        return null;
    }

    public static String geoDirIfReady(Context ctx) {
        // Returns the absolute path of filesDir/geo once every listed file has a length above 0,
        // else null. A missing file has length 0 and so counts as not ready, and an empty list
        // gives the path.
        ctx.getClass();
        File dir = new File(ctx.getFilesDir(), "geo");
        String path = dir.getAbsolutePath();
        List names = DalletoVpnService.geoFiles;
        // Каталог готов, только если все файлы на месте и не пустые.
        if (names == null || !names.isEmpty()) {
            for (String name : (List<String>) names) {
                if (new File(dir, name).length() > 0L) {
                    continue;
                }
                return null;
            }
        }
        return path;
    }

    /**
     * Records how a launch went for the app waiting on its token: 1 started, 2 failed (lastError
     * says why), 3 overtaken by a newer command. Token 0 is a launch nobody waits for.
     */
    public static void reportStart(int token, int result) {
        if (token != 0) {
            DalletoVpnService.launchResults.put(token, result);
        }
    }
}
