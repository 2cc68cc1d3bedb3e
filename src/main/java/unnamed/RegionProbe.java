package unnamed;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function1;

/**
 * Direct reachability of well-known sites, outside the tunnel: tells a dead network from a dead
 * server, and a blocked abroad from a blocked home region.
 */
public final class RegionProbe {

    public static final List<String> domesticTargets = Arrays.asList("https://ya.ru", "https://vk.com",
            "https://www.gosuslugi.ru");
    public static final List<String> foreignTargets = Arrays.asList("https://www.google.com",
            "https://www.cloudflare.com", "https://www.wikipedia.org");

    public static InetAddress resolve(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }

    /**
     * True as soon as one target accepts a TCP connection within timeoutMs. Each socket goes
     * through protect before it connects.
     */
    public static boolean checkReachable(List<String> urls, int timeoutMs, Function1 protect) {
        if (urls.isEmpty()) {
            return false;
        }
        List<Callable<Boolean>> tasks = new ArrayList<>(urls.size());
        for (String url : urls) {
            URI uri = URI.create(url);
            int port = uri.getPort() > 0 ? uri.getPort() : "http".equals(uri.getScheme()) ? 80 : 443;
            tasks.add(new ProbeTask(uri.getHost(), port, protect, timeoutMs));
        }
        ExecutorService pool = Executors.newFixedThreadPool(urls.size());
        try {
            return pool.invokeAny(tasks, timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return false;
        } finally {
            pool.shutdownNow();
        }
    }
}
