package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for androidx BackStackRecord (a fragment transaction): e() adds, d() commits. */
public final class t9 {

    private final FragmentManagerLite manager;

    private final List<nb> adds = new ArrayList<>();

    public t9(FragmentManagerLite manager) {
        this.manager = manager;
    }

    /** add(fragment, tag); the container id is 0 for a fragment without a view. */
    public void e(int containerViewId, nb fragment, String tag) {
        fragment.tag = tag;
        adds.add(fragment);
    }

    /** commit (false) or commitAllowingStateLoss (true). */
    public void d(boolean allowStateLoss) {
        if (!allowStateLoss && manager.isStateSaved()) {
            throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
        }
        manager.enqueue(this);
    }

    void run() {
        for (nb fragment : adds) {
            manager.add(fragment);
        }
    }
}
