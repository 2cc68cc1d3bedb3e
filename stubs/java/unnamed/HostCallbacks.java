package unnamed;

/** Stand-in for androidx FragmentActivity.HostCallbacks: gives the activity's fragment manager. */
public final class HostCallbacks {

    public final FragmentManager fragmentManager;

    HostCallbacks(FragmentActivity activity) {
        this.fragmentManager = new FragmentManager(activity);
    }
}
