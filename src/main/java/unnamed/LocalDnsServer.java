/*
 * The constructor binds a loopback UDP socket on an OS-chosen port and starts a daemon thread that
 * receives queries. Each query is copied and handed to a cached thread pool. There, answer opens a
 * new upstream socket, asks bind to take it out of the tunnel, and sends the query to every
 * resolver. It waits up to 2 seconds for the first reply and relays it back through the shared
 * loopback socket. The receive loop ends once the socket is closed or the executor is shut down.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * A UDP DNS forwarder on 127.0.0.1. Each query goes, through one socket that bind has taken out
 * of the tunnel, to every resolver of the underlying network; the first reply is the answer.
 */
public final class LocalDnsServer {

    /**
     * This is the port the OS assigned for the requested port 0, read back after binding.
     */
    public final int port;
    /**
     * The flag is volatile so the receive thread sees a change made on another thread. It is only
     * checked between receives, so a blocked receive ends only through a packet or an exception.
     */
    public volatile boolean closed;
    public final DatagramSocket socket;
    public final ExecutorService executor;
    private final Function0 resolvers;
    private final Function1 bind;

    public LocalDnsServer(Function0 resolvers, Function1 bind) throws IOException {
        this.resolvers = resolvers;
        this.bind = bind;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        port = socket.getLocalPort();
        executor = Executors.newCachedThreadPool();
        // The thread starts only after every field is assigned, so it sees them all.
        Thread loop = new Thread(this::receiveLoop, "dalleto-dns");
        // The daemon flag keeps this thread from holding the process open.
        loop.setDaemon(true);
        loop.start();
    }

    private void receiveLoop() {
        // One buffer is reused for every receive.
        byte[] buffer = new byte[4096];
        while (!closed) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                // The query is copied because the next receive overwrites the shared buffer while
                // a worker may still be using it.
                byte[] query = Arrays.copyOf(packet.getData(), packet.getLength());
                InetSocketAddress client = (InetSocketAddress) packet.getSocketAddress();
                executor.execute(() -> answer(query, client));
            } catch (IOException | RejectedExecutionException e) {
                // Receive errors are ignored and the loop continues. It returns only when the
                // socket is closed or the executor has been shut down, which causes a rejected
                // execute.
                if (socket.isClosed() || executor.isShutdown()) {
                    return;
                }
            }
        }
    }

    private void answer(byte[] query, InetSocketAddress client) {
        // Each query gets its own upstream socket, so replies to concurrent queries cannot mix,
        // and try-with-resources closes it.
        try (DatagramSocket upstream = new DatagramSocket()) {
            // Only exactly Boolean.TRUE counts as bound. A false or null result drops the query
            // without a reply.
            if (!Boolean.TRUE.equals(bind.invoke(upstream))) {
                return;
            }
            // An InetSocketAddress names its own port; a plain address is asked on 53.
            for (Object resolver : (List<?>) resolvers.invoke()) {
                InetSocketAddress target = resolver instanceof InetSocketAddress
                        ? (InetSocketAddress) resolver : new InetSocketAddress((InetAddress) resolver, 53);
                try {
                    upstream.send(new DatagramPacket(query, query.length, target));
                } catch (IOException unreachable) {
                    // The other resolvers may still answer.
                }
            }
            // The timeout is set after sending, so it covers only the wait for a reply. With an
            // empty resolver list, receive waits 2000 ms and then throws, and nothing is sent
            // back.
            upstream.setSoTimeout(2000);
            byte[] buffer = new byte[4096];
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            // Only the first datagram is taken; later replies are lost when the socket closes.
            upstream.receive(reply);
            socket.send(new DatagramPacket(reply.getData(), reply.getLength(), client));
        } catch (IOException ignored) {
            // No answer: the asking resolver times out and retries.
        }
    }
}
