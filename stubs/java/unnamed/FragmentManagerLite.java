package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for androidx FragmentManager, for the one fragment the app adds (the biometric prompt,
 * nb): committed transactions wait until the pending actions are executed.
 */
public final class FragmentManagerLite {

    private final FragmentActivityHost activity;

    private final List<t9> pending = new ArrayList<>();

    private final Map<String, nb> added = new HashMap<>();

    boolean stateSaved;

    FragmentManagerLite(FragmentActivityHost activity) {
        this.activity = activity;
    }

    public boolean isStateSaved() {
        return stateSaved;
    }

    public nb findFragmentByTag(String tag) {
        return added.get(tag);
    }

    void enqueue(t9 transaction) {
        pending.add(transaction);
    }

    void add(nb fragment) {
        fragment.attach(activity);
        added.put(fragment.tag, fragment);
    }

    void remove(nb fragment) {
        added.remove(fragment.tag, fragment);
    }

    /** Runs the committed transactions; false when there were none. */
    public boolean execPendingActions(boolean allowStateLoss) {
        if (pending.isEmpty()) {
            return false;
        }
        List<t9> transactions = new ArrayList<>(pending);
        pending.clear();
        for (t9 transaction : transactions) {
            transaction.run();
        }
        return true;
    }

    public boolean executePendingTransactions() {
        return execPendingActions(true);
    }
}
