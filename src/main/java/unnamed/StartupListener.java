/*
 * Waits for the React instance to come up, then attaches the sync job to that context's headless
 * task context. The job is registered as a listener there, and AuthenticateTask is posted to the
 * UI thread to launch the configured task.
 */
package unnamed;

import com.dalleto.app.vpn.DalletoSyncJob;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.jstasks.HeadlessJsTaskContext;
import com.facebook.react.runtime.ReactHostImpl;

/** Starts the sync job's headless task once React is up, unless the job has ended meanwhile. */
public final class StartupListener implements ReactInstanceEventListener {
    private final ReactHost host;
    private final DalletoSyncJob job;
    private final HeadlessJsTaskConfig config;

    public StartupListener(final ReactHost host, final DalletoSyncJob job, final HeadlessJsTaskConfig config) {
        this.host = host;
        this.job = job;
        this.config = config;
    }

    @Override
    public void onReactContextInitialized(final ReactContext context) {
        ((ReactHostImpl) this.host).reactInstanceEventListeners.remove(this);
        // Null params mean there is no job to run, so nothing is attached or started.
        if (this.job.params != null) {
            final HeadlessJsTaskContext sync = HeadlessJsTaskContext.getInstance(context);
            // The job stores the task context and subscribes to it before the task is posted, so
            // it is already listening when the task starts.
            this.job.activeSync = sync;
            sync.addListener(this.job);
            UiThreadUtil.runOnUiThread(new AuthenticateTask(this.job, sync, this.config, 6));
        }
    }
}
