package unnamed;

import com.dalleto.app.vpn.DalletoVpnService;
import com.dalleto.app.vpn.VpnUtilKt;

import kotlin.jvm.functions.Function0;

/**
 * Runs one start or stop command off the main thread. A command that a newer one has overtaken
 * is dropped, and its launch is reported as superseded (3).
 */
public final class CommandRunnable implements Runnable {
    private final DalletoVpnService service;
    private final int command;
    private final Function0 task;
    private final int token;

    public CommandRunnable(DalletoVpnService service, int command, Function0 task, int token) {
        this.service = service;
        this.command = command;
        this.task = task;
        this.token = token;
    }

    @Override
    public void run() {
        if (service.commandCounter.get() != command) {
            VpnUtilKt.reportStart(token, 3);
            return;
        }
        try {
            task.invoke();
        } catch (Throwable e) {
            VpnUtilKt.logError("command", e);
            VpnUtilKt.reportStart(token, 2);
        }
    }
}
