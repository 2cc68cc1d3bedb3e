package unnamed;

import com.facebook.react.runtime.ReactHostImpl;

import java.util.concurrent.Callable;

/** Stand-in for the body of React Native's ReactHostImpl.start(), run on the host's executor. */
public final class ReactStartTask implements Callable<Object> {

    private final ReactHostImpl host;

    public ReactStartTask(ReactHostImpl host, int kind) {
        this.host = host;
    }

    @Override
    public Object call() {
        host.start();
        return null;
    }
}
