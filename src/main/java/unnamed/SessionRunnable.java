package unnamed;

import com.dalleto.app.vpn.DalletoVpnService;
import com.dalleto.app.vpn.VpnUtilKt;

import kotlin.jvm.functions.Function0;

/**
 * Runs a service thread's work bound to the session it was created in, so isActive,
 * sleepInterruptibly and startCore see when that session is over.
 */
public final class SessionRunnable implements Runnable {
    private final DalletoVpnService service;
    private final int session;
    private final Function0 task;
    private final String name;

    public SessionRunnable(DalletoVpnService service, int session, Function0 task, String name) {
        this.service = service;
        this.session = session;
        this.task = task;
        this.name = name;
    }

    @Override
    public void run() {
        service.threadSession.set(session);
        try {
            task.invoke();
        } catch (Throwable e) {
            // Work cut short by the end of its session is not an error.
            if (service.isActive()) {
                VpnUtilKt.logError(name, e);
            }
        } finally {
            service.threadSession.remove();
        }
    }
}
