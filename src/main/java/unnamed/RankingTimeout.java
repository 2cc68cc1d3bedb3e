package unnamed;

/**
 * Handed to ServiceUtils.rank by recover(); its number is the timeout, in seconds,
 * of the ping batch that ranks the reachable servers.
 */
public final class RankingTimeout {
    public final int seconds;

    public RankingTimeout(int seconds) {
        this.seconds = seconds;
    }
}
