/*
 * Runs a loopback HTTP server on a free port that records every request and answers each path from
 * a table of canned replies. Tests use it both as the forward proxy that share links point at and
 * as a plain origin server. Tests register replies with reply before making calls, then inspect
 * seen or count afterwards. handle records each request before looking up its reply, so requests
 * for unknown paths still appear in seen. Requests run on a cached thread pool, so the recorded
 * list and the reply map are concurrent collections; close stops the server and interrupts
 * in-flight handlers.
 */
package host;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A test HTTP server on 127.0.0.1: the forward proxy the core stand-in sends its requests to (absolute-form
 * request lines) and a plain origin server (origin-form). Each path answers as the test sets it, others get 404.
 */
public final class LocalProxy implements Closeable {
    /** A request as it arrived. */
    public static final class Seen {
        public final String method;
        public final String target;
        public final Headers headers;
        public final String body;

        Seen(String method, String target, Headers headers, String body) {
            this.method = method;
            this.target = target;
            this.headers = headers;
            this.body = body;
        }
    }

    private static final class Reply {
        final int status;
        final byte[] body;
        final long delayMs;
        final String[] headers;

        Reply(int status, byte[] body, long delayMs, String[] headers) {
            this.status = status;
            this.body = body;
            this.delayMs = delayMs;
            this.headers = headers;
        }
    }

    /**
     * Handler threads append to this while tests read it; the copy-on-write list lets tests
     * iterate without locking, and entries stay in arrival order.
     */
    public final List<Seen> seen = new CopyOnWriteArrayList<>();
    /**
     * Keyed by path only, without the query; setting a path again replaces its earlier reply.
     */
    private final Map<String, Reply> replies = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final HttpServer server;

    public LocalProxy() throws IOException {
        // Port 0 lets the OS pick a free port, which port() reads back; a backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The root context matches every path, including absolute-form proxy targets, so handle
        // does the real dispatch by path lookup.
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** A share link whose server is this proxy. */
    public String link(String name) {
        // The link points at this server's loopback port and the name becomes the fragment, so
        // link("up") ends in "#up"; tests swap that fragment to get distinct links to the same
        // server.
        return "vless://0b6f5c8e-1d2a-4c3b-9e4f-5a6b7c8d9e0f@127.0.0.1:" + port() + "?security=tls&sni=example.com&type=tcp#" + name;
    }

    public LocalProxy reply(String path, int status, String body) {
        return reply(path, status, body.getBytes(StandardCharsets.UTF_8), 0L);
    }

    /** Sets what a path answers, after delayMs; headers are name, value pairs. */
    public LocalProxy reply(String path, int status, byte[] body, long delayMs, String... headers) {
        replies.put(path, new Reply(status, body, delayMs, headers));
        return this;
    }

    /** How many requests for that path arrived. */
    public int count(String path) {
        return (int) seen.stream().filter(s -> path.equals(URI.create(s.target).getPath())).count();
    }

    @Override
    public void close() {
        server.stop(0);
        // shutdownNow interrupts handler threads, so a handler still sleeping on a reply delay
        // ends through the InterruptedException branch below.
        pool.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // The body is read before the lookup so that the recorded Seen carries it even when
            // the answer is 404.
            final byte[] body = exchange.getRequestBody().readAllBytes();
            seen.add(new Seen(exchange.getRequestMethod(), exchange.getRequestURI().toString(), exchange.getRequestHeaders(),
                    new String(body, StandardCharsets.UTF_8)));
            final Reply reply = replies.get(exchange.getRequestURI().getPath());
            if (reply == null) {
                // A length of -1 tells HttpServer there is no response body.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (reply.delayMs > 0) {
                Thread.sleep(reply.delayMs);
            }
            // Pairs are read two at a time; the i + 1 bound drops a trailing name that has no
            // value.
            for (int i = 0; i + 1 < reply.headers.length; i += 2) {
                exchange.getResponseHeaders().add(reply.headers[i], reply.headers[i + 1]);
            }
            // An empty body is sent as -1 (no body), otherwise as a fixed length; reply(path, 204,
            // "") therefore sends a bare 204.
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            exchange.getResponseBody().write(reply.body);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; no response is sent, and the finally block still closes
            // the exchange.
            Thread.currentThread().interrupt();
        } finally {
            // Closing here ends the exchange on every path: a normal reply, a 404, or an
            // interrupt.
            exchange.close();
        }
    }
}
