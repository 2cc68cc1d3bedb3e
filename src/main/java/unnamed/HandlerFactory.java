/*
 * Builds asynchronous Android Handlers for a given Looper, choosing the creation path by API
 * level. At class load it tries to build a HandlerScheduler on the main looper; any Throwable is
 * captured in a Failure instead of failing class initialization.
 */
package unnamed;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import java.lang.reflect.Constructor;

public abstract class HandlerFactory {
    private static volatile Choreographer choreographer;
    static {
        Object o;
        try {
            o = new HandlerScheduler(createHandler(Looper.getMainLooper()), false);
        } catch (Throwable t) {
            o = new Failure(t);
        }
        // A captured failure turns into a null scheduler here rather than an exception.
        HandlerScheduler mainScheduler = (HandlerScheduler)((o instanceof Failure) ? null : o);
    }

    // Async handler: Handler.createAsync on API 28+, else the hidden (Looper, Callback, boolean) constructor.
    public static final Handler createHandler(final Looper looper) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final Object handler = Handler.class.getDeclaredMethod("createAsync", Looper.class).invoke(null, looper);
                // Throws NullPointerException if the reflective call returned null, so a null
                // Handler is never returned.
                handler.getClass();
                return (Handler)handler;
            }
            Constructor declaredConstructor = null;
            try {
                declaredConstructor = Handler.class.getDeclaredConstructor(Looper.class, Handler.Callback.class, Boolean.TYPE);
            }
            catch (NoSuchMethodException ex) {}
            // When the hidden constructor is absent, falls back to a plain Handler, which is not
            // asynchronous.
            if (declaredConstructor == null) {
                return new Handler(looper);
            }
            return (Handler)declaredConstructor.newInstance(looper, null, true);
        } catch (ReflectiveOperationException e) {
            // Reflection failures propagate unchecked, although the method declares no checked
            // exceptions.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
