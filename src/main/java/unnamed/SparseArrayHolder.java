package unnamed;

import android.util.SparseArray;

public final class SparseArrayHolder {
    public final SparseArray entries;

    public SparseArrayHolder() {
        // Initial capacity is 4, and the array grows as entries are added.
        this.entries = new SparseArray(4);
    }
}
