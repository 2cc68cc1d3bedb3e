package unnamed;

/** The payload of an EventListener event. */
public interface GeoRules {
}
