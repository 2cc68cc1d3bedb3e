package unnamed;

/** Another name for MutableCollections. */
public final class CollectionAppend extends MutableCollections {
    private CollectionAppend() {
    }
}
