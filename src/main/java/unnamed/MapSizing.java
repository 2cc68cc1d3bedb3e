package unnamed;

/** Another name for MapOps. */
public final class MapSizing extends MapOps {
    private MapSizing() {
    }
}
