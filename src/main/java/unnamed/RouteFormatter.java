/*
 * Performs one HTTP request described by a JSON object using OkHttp and returns the status,
 * lower-cased response headers and UTF-8 body as a JSON string. fetchRoute only delegates to
 * fetch. connect can redirect the dial to another host and port, and host can override the Host
 * header. Each call derives its own client from the shared CLIENT with its own call timeout. A bad
 * URL or connect value and an oversized body all fail with IllegalStateException("network").
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.ranges.RangesKt;

/**
 * The direct ("gateway") request, twin of DeviceKeyModule.through without the core: request JSON
 * (url, method, headers, body, host, connect, timeoutMs, maxBytes) in, {status, headers, body} out.
 */
public final class RouteFormatter {
    /**
     * Shared base client; the clients built from it with newBuilder() reuse its connection pool
     * and dispatcher.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static String fetchRoute(JSONObject req) throws Exception {
        return fetch(req);
    }

    public static String fetch(JSONObject req) throws Exception {
        HttpUrl url = HttpUrl.parse(req.getString("url"));
        if (url == null) {
            throw new IllegalStateException("network");
        }
        // `connect` names the endpoint to dial; scheme, path and query stay.
        final String connect = req.optString("connect").trim();
        if (connect.length() > 0) {
            final HttpUrl endpoint = HttpUrl.parse(url.scheme() + "://" + connect);
            if (endpoint == null) {
                throw new IllegalStateException("network");
            }
            url = url.newBuilder().host(endpoint.host()).port(endpoint.port()).build();
        }
        String method = req.optString("method", "POST");
        if (method.length() == 0) {
            method = "POST";
        }
        final byte[] body = req.optString("body", "").getBytes(StandardCharsets.UTF_8);
        // A body is attached unless the method is GET or HEAD with an empty body, because OkHttp
        // requires a body for methods such as POST and rejects one on GET and HEAD.
        final Request.Builder builder = new Request.Builder().url(url).method(method,
                body.length > 0 || !method.equals("GET") && !method.equals("HEAD") ? RequestBody.create(body, null) : null);
        final JSONObject headers = req.optJSONObject("headers");
        if (headers != null) {
            for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                final String name = it.next();
                builder.header(name, headers.optString(name));
            }
        }
        final String host = req.optString("host").trim();
        if (host.length() > 0) {
            builder.header("Host", host);
        }
        // Clamped to between 1 and 60 seconds, so 500 becomes 1000 and 90000 becomes 60000.
        final int timeoutMs = RangesKt.coerceIn(req.optInt("timeoutMs", 15_000), 1_000, 60_000);
        final long maxBytes = req.optLong("maxBytes", 12_582_912L);
        final OkHttpClient client = CLIENT.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .followRedirects(connect.length() == 0).build();
        try (Response response = client.newCall(builder.build()).execute()) {
            final BufferedSource source = response.body().source();
            // An answer longer than maxBytes is refused.
            if (source.request(maxBytes + 1)) {
                throw new IllegalStateException("network");
            }
            return answer(response, source.readUtf8());
        }
    }

    private static String answer(Response response, String body) throws JSONException {
        final JSONObject lowered = new JSONObject();
        for (int i = 0; i < response.headers().size(); i++) {
            // Lower-casing makes header names uniform; a repeated header name keeps only its last
            // value, because put overwrites.
            lowered.put(response.headers().name(i).toLowerCase(Locale.ROOT), response.headers().value(i));
        }
        return new JSONObject().put("status", response.code()).put("headers", lowered).put("body", body).toString();
    }
}
