package unnamed;

/** A value with its index (Kotlin's IndexedValue) with public fields. */
public final class IndexedItem {
    public final int index;
    public final Object value;

    public IndexedItem(final int index, final Object value) {
        this.index = index;
        this.value = value;
    }
}
