package unnamed;

/** Receives an event carrying GeoRules. */
public interface EventListener {
    Object onEvent(GeoRules geoRules);
}
