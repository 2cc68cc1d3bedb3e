package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/** Stand-in for React Native's bolts Task.call: runs a callable on an executor. */
public final class ScheduledRunner {

    private ScheduledRunner() {
    }

    public static Future<Object> submit(Callable<Object> callable, Executor executor) {
        FutureTask<Object> task = new FutureTask<>(callable);
        executor.execute(task);
        return task;
    }
}
