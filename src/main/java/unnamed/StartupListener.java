package unnamed;

import com.dalleto.app.vpn.DalletoSyncJob;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.runtime.ReactHostImpl;

/** Starts the sync job's headless task once React is up, unless the job has ended meanwhile. */
public final class StartupListener implements ReactInstanceEventListener {
    private final LazyHolder host;
    private final DalletoSyncJob job;
    private final TaskConfig config;

    public StartupListener(final LazyHolder host, final DalletoSyncJob job, final TaskConfig config) {
        this.host = host;
        this.job = job;
        this.config = config;
    }

    @Override
    public void onReactContextInitialized(final ReactContext context) {
        ((ReactHostImpl) this.host).r.remove(this);
        if (this.job.params != null) {
            final SyncRegistry sync = SyncRegistry.forContext(context);
            this.job.activeSync = sync;
            sync.addListener(this.job);
            UiThreadUtil.runOnUiThread(new AuthenticateTask(this.job, sync, this.config, 6));
        }
    }
}
