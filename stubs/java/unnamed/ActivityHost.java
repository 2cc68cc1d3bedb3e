package unnamed;

/** Stand-in for androidx FragmentActivity.HostCallbacks: gives the activity's fragment manager. */
public final class ActivityHost {

    public final FragmentManagerLite fragmentManager;

    ActivityHost(FragmentActivityHost activity) {
        this.fragmentManager = new FragmentManagerLite(activity);
    }
}
