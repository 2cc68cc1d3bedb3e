package unnamed;

/** Another name for CollectionSizeOps. */
public final class CollectionSizes extends CollectionSizeOps {
    private CollectionSizes() {
    }
}
