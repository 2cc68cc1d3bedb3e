package unnamed;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.runtime.ReactHostImpl;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for React Native's HeadlessJsTaskService: each start runs the task getTaskConfig names
 * in the app's React host, starting React first when it is not up; the service stops itself when
 * none of its tasks is left.
 */
public abstract class TaskService extends Service implements TaskEventListener {

    private final Set<Integer> activeTasks = new CopyOnWriteArraySet<>();

    protected TaskConfig getTaskConfig(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TaskConfig config = getTaskConfig(intent);
        if (config == null) {
            return START_NOT_STICKY;
        }
        startTask(config);
        return START_REDELIVER_INTENT;
    }

    private ReactHostImpl host() {
        return (ReactHostImpl) ((ReactApplication) getApplication()).getReactHost();
    }

    private void startTask(TaskConfig config) {
        final ReactHostImpl host = host();
        ReactContext context = host.c();
        if (context != null) {
            invokeStartTask(context, config);
            return;
        }
        host.r.add(new ReactInstanceEventListener() {
            @Override
            public void onReactContextInitialized(ReactContext created) {
                host.r.remove(this);
                invokeStartTask(created, config);
            }
        });
        ScheduledRunner.submit(new ReactStartTask(host, 0), host.d);
    }

    private void invokeStartTask(ReactContext context, TaskConfig config) {
        final SyncRegistry registry = SyncRegistry.forContext(context);
        registry.addListener(this);
        UiThreadUtil.runOnUiThread(() -> activeTasks.add(registry.startTask(config)));
    }

    @Override
    public void onHeadlessJsTaskStart(int taskId) {
    }

    @Override
    public void onHeadlessJsTaskFinish(int taskId) {
        activeTasks.remove(taskId);
        if (activeTasks.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ReactContext context = host().c();
        if (context != null) {
            SyncRegistry.forContext(context).listeners.remove(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
