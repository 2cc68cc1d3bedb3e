package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for androidx FragmentManager, for the one fragment the app adds (the biometric prompt,
 * BiometricFragment): committed transactions wait until the pending actions are executed.
 */
public final class FragmentManager {

    private final FragmentActivity activity;

    private final List<BackStackRecord> pending = new ArrayList<>();

    private final Map<String, BiometricFragment> added = new HashMap<>();

    boolean stateSaved;

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public boolean isStateSaved() {
        return stateSaved;
    }

    public BiometricFragment findFragmentByTag(String tag) {
        return added.get(tag);
    }

    void enqueue(BackStackRecord transaction) {
        pending.add(transaction);
    }

    void add(BiometricFragment fragment) {
        fragment.attach(activity);
        added.put(fragment.tag, fragment);
    }

    void remove(BiometricFragment fragment) {
        added.remove(fragment.tag, fragment);
    }

    /** Runs the committed transactions; false when there were none. */
    public boolean execPendingActions(boolean allowStateLoss) {
        if (pending.isEmpty()) {
            return false;
        }
        List<BackStackRecord> transactions = new ArrayList<>(pending);
        pending.clear();
        for (BackStackRecord transaction : transactions) {
            transaction.run();
        }
        return true;
    }

    public boolean executePendingTransactions() {
        return execPendingActions(true);
    }
}
