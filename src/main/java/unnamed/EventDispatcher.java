package unnamed;

/** Dispatches an event carrying GeoRules. */
public interface EventDispatcher {
    void dispatch(GeoRules geoRules);
}
