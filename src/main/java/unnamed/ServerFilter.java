package unnamed;

import com.dalleto.app.vpn.DalletoVpnService;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Survey orders of server links. Tag 0: known delay, lowest first, servers without one last.
 * Tags 1 and 2: score, best first. Scores are taken once per sort, so the order stays consistent
 * while measurements age.
 */
public final class ServerFilter implements Comparator<Object> {
    private final int tag;
    private final DalletoVpnService service;
    private final Map<String, Double> scores = new HashMap<>();

    public ServerFilter(int tag, DalletoVpnService service) {
        this.tag = tag;
        this.service = service;
    }

    @Override
    public int compare(Object a, Object b) {
        if (tag == 0) {
            Long first = service.latencyOf((String) a);
            Long second = service.latencyOf((String) b);
            return Long.compare(first != null ? first : Long.MAX_VALUE, second != null ? second : Long.MAX_VALUE);
        }
        return Double.compare(score((String) b), score((String) a));
    }

    private double score(String host) {
        Double known = scores.get(host);
        if (known == null) {
            known = DalletoVpnService.score(service, host);
            scores.put(host, known);
        }
        return known;
    }
}
