/*
 * Runs on the main thread and chooses its work by tag. Tag 6 starts a headless JS task for a sync
 * job, tag 8 runs biometric authentication, and any other tag does nothing. The three fields are
 * cast to the types each tag expects.
 */
package unnamed;

import com.dalleto.app.vpn.DalletoSyncJob;
import com.dalleto.app.vpn.DalletoVpnModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.jstasks.HeadlessJsTaskContext;

/** Main-thread jobs with three arguments, told apart by the tag. */
public final class AuthenticateTask implements Runnable {
    private final Object a;
    private final Object b;
    private final Object c;
    private final int tag;

    public AuthenticateTask(final Object a, final Object b, final Object c, final int tag) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.tag = tag;
    }

    @Override
    public void run() {
        switch (this.tag) {
            case 6:
                final DalletoSyncJob job = (DalletoSyncJob) this.a;
                // The task starts only if the job's params are non-null when this runs. The id
                // returned by startTask is stored back on the job.
                if (job.params != null) {
                    job.taskId = ((HeadlessJsTaskContext) this.b).startTask((HeadlessJsTaskConfig) this.c);
                }
                break;
            case 8:
                // For tag 8, the fields must be the activity, the module and the promise in that
                // order, or the casts throw.
                DalletoVpnModule.runAuthenticate((FragmentActivity) this.a, (DalletoVpnModule) this.b,
                        (Promise) this.c);
                break;
            default:
                break;
        }
    }
}
