package unnamed;

/**
 * Implementers report readiness and closed status as two separate queries.
 */
public interface ReadyState {
    boolean isReady();
    boolean isClosed();
}
