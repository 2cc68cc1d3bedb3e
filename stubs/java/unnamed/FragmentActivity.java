package unnamed;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for androidx FragmentActivity: an activity that hosts fragments (fragments.host is its
 * FragmentHostCallback) and keeps its view models by class.
 */
public class FragmentActivity extends Activity {

    public final FragmentController fragments = new FragmentController(new HostCallbacks(this));

    private final Map<Class<?>, Object> viewModels = new HashMap<>();

    /** ViewModelProvider(this).get(type): one instance per class, made on first use. */
    public final synchronized Object viewModel(Class<?> type) {
        Object model = viewModels.get(type);
        if (model == null) {
            try {
                model = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create an instance of " + type, e);
            }
            viewModels.put(type, model);
        }
        return model;
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragments.host.fragmentManager.stateSaved = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        fragments.host.fragmentManager.stateSaved = true;
    }

    /** Stand-in for androidx FragmentController. */
    public static final class FragmentController {

        public final HostCallbacks host;

        FragmentController(HostCallbacks host) {
            this.host = host;
        }
    }
}
