package unnamed;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders scored servers best first.
 */
public final class RankingCache implements Comparator<Map.Entry<String, Double>> {
    public final int tag;

    public RankingCache(int tag) {
        this.tag = tag;
    }

    @Override
    public int compare(Map.Entry<String, Double> a, Map.Entry<String, Double> b) {
        return Double.compare(b.getValue(), a.getValue());
    }
}
