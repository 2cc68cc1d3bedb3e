package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for React Native's HeadlessJsTaskContext: the headless JS tasks of one React context.
 * No JS runs here: a task runs until the host finishes it (finishTask, called by a test or the
 * host console) or its timeout passes.
 */
public final class SyncRegistry {

    private static final Map<ReactContext, SyncRegistry> INSTANCES = new WeakHashMap<>();

    public final Set<TaskEventListener> listeners = new CopyOnWriteArraySet<>();

    /** The running tasks by id. */
    public final Map<Integer, TaskConfig> tasks = new ConcurrentHashMap<>();

    private final Map<Integer, Runnable> timeouts = new ConcurrentHashMap<>();

    private final AtomicInteger lastId = new AtomicInteger();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private SyncRegistry() {
    }

    /** One registry per context (HeadlessJsTaskContext.getInstance). */
    public static synchronized SyncRegistry forContext(ReactContext context) {
        return INSTANCES.computeIfAbsent(context, key -> new SyncRegistry());
    }

    public void addListener(TaskEventListener listener) {
        listeners.add(listener);
    }

    /** Starts a task on the UI thread, as React Native requires, and returns its id. */
    public int startTask(TaskConfig config) {
        final int taskId = lastId.incrementAndGet();
        tasks.put(taskId, config);
        for (TaskEventListener listener : listeners) {
            listener.onHeadlessJsTaskStart(taskId);
        }
        if (config.timeout > 0) {
            Runnable timeout = () -> finishTask(taskId);
            timeouts.put(taskId, timeout);
            handler.postDelayed(timeout, config.timeout);
        }
        return taskId;
    }

    /** The task's JS is done; its listeners hear of it on the UI thread. */
    public void finishTask(int taskId) {
        if (tasks.remove(taskId) == null) {
            return;
        }
        Runnable timeout = timeouts.remove(taskId);
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
        UiThreadUtil.runOnUiThread(() -> {
            for (TaskEventListener listener : listeners) {
                listener.onHeadlessJsTaskFinish(taskId);
            }
        });
    }
}
