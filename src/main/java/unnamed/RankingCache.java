package unnamed;

/**
 * Handed to ServiceUtils.rank by recover(); its number is the timeout, in seconds,
 * of the ping batch that ranks the reachable servers.
 */
public final class RankingCache {
    public final int tag;

    public RankingCache(int tag) {
        this.tag = tag;
    }
}
