package unnamed;

import com.facebook.react.runtime.ReactHostImpl;

import java.util.concurrent.Callable;

/** Stand-in for the body of React Native's ReactHostImpl.reload(reason), run on the host's executor. */
public final class ReloadTask implements Callable<Object> {

    private final ReactHostImpl host;

    private final String reason;

    public ReloadTask(ReactHostImpl host, int kind, String reason) {
        this.host = host;
        this.reason = reason;
    }

    @Override
    public Object call() {
        host.reload(reason);
        return null;
    }
}
