package unnamed;

/**
 * Handed to ServiceUtils.rank by recover(); the ranking itself is ServerFilter's score order.
 */
public final class RankingCache {
    public final int tag;

    public RankingCache(int tag) {
        this.tag = tag;
    }
}
