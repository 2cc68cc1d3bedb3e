package unnamed;

/** Stand-in for androidx ViewModelProvider over an activity: one view model per class. */
public final class ViewModelProvider {

    private final FragmentActivity owner;

    public ViewModelProvider(FragmentActivity owner) {
        this.owner = owner;
    }

    public Object get(Class<?> type) {
        return owner.viewModel(type);
    }
}
