package unnamed;

import com.dalleto.app.vpn.DalletoVpnService;

import kotlin.jvm.functions.Function0;

/**
 * The service's name for its background loops: runs ServerSurveyTask's loop of the same number.
 */
public final class WorkerLoop implements Function0 {
    private final ServerSurveyTask loop;

    public WorkerLoop(DalletoVpnService service, int state) {
        this.loop = new ServerSurveyTask(service, state);
    }

    @Override
    public Object invoke() {
        return loop.invoke();
    }
}
