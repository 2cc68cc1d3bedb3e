package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for androidx BackStackRecord (a fragment transaction). */
public final class BackStackRecord {

    private final FragmentManager manager;

    private final List<BiometricFragment> adds = new ArrayList<>();

    public BackStackRecord(FragmentManager manager) {
        this.manager = manager;
    }

    /** The container id is 0 for a fragment without a view. */
    public void add(int containerViewId, BiometricFragment fragment, String tag) {
        fragment.tag = tag;
        adds.add(fragment);
    }

    /** commit (false) or commitAllowingStateLoss (true). */
    public void commitInternal(boolean allowStateLoss) {
        if (!allowStateLoss && manager.isStateSaved()) {
            throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
        }
        manager.enqueue(this);
    }

    void run() {
        for (BiometricFragment fragment : adds) {
            manager.add(fragment);
        }
    }
}
