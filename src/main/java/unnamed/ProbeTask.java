/*
 * A Callable that returns true once a TCP connection to host:port succeeds. A failure surfaces as
 * an exception from call() rather than false, so invokeAny in RegionProbe counts it as a failed
 * task.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Callable;

import kotlin.jvm.functions.Function1;

/** Whether host:port takes a TCP connection; the socket goes through control (protect) before it connects. */
public final class ProbeTask implements Callable<Boolean> {
    private final String host;
    private final int port;
    private final Function1 control;
    private final int timeoutMs;

    public ProbeTask(final String host, final int port, final Function1 control) {
        // Defaults to a 3000 ms connect timeout.
        this(host, port, control, 3000);
    }

    public ProbeTask(final String host, final int port, final Function1 control, final int timeoutMs) {
        this.host = host;
        this.port = port;
        this.control = control;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public Boolean call() throws Exception {
        try (SocketChannel channel = SocketChannel.open()) {
            // control runs on the unconnected socket, so protection is in place before any packet
            // leaves; its return value is not checked.
            this.control.invoke(channel.socket());
            channel.socket().connect(new InetSocketAddress(this.host, this.port), this.timeoutMs);
            // The channel closes on return, so the connection only proves reachability.
            return true;
        }
    }
}
