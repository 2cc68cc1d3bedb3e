package host;

import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Promise;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A JS promise for the tests: how a bridge call settled. */
public final class JsPromise implements Promise {
    public final CountDownLatch done = new CountDownLatch(1);
    public volatile Object value;
    public volatile String code;
    public volatile String message;

    @Override
    public void resolve(Object v) {
        value = v;
        done.countDown();
    }

    @Override
    public void reject(String c, String m) {
        code = c;
        message = m;
        done.countDown();
    }

    /** Fails unless the call settles within 30 s. */
    public JsPromise await() throws InterruptedException {
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return this;
    }
}
