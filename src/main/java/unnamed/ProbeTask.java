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

    public ProbeTask(final String host, final int port, final Function1 control) {
        this.host = host;
        this.port = port;
        this.control = control;
    }

    @Override
    public Boolean call() throws Exception {
        try (SocketChannel channel = SocketChannel.open()) {
            this.control.invoke(channel.socket());
            channel.socket().connect(new InetSocketAddress(this.host, this.port), 3000);
            return true;
        }
    }
}
