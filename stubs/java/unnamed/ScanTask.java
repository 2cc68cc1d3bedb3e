package unnamed;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Stand-in for a completed GMS Task: a result, a failure, or neither (canceled). Each listener added
 * for the outcome that happened runs on its executor.
 */
public final class ScanTask extends Task {

    private final Object result;

    private final Exception failure;

    public ScanTask(Object result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public void addSuccessListener(Executor executor, OnSuccessListener listener) {
        if (result != null) {
            executor.execute(() -> listener.onSuccess(result));
        }
    }

    public void addCancelListener(Executor executor, OnCanceledListener listener) {
        if (result == null && failure == null) {
            executor.execute(listener::onCanceled);
        }
    }

    public void addFailureListener(Executor executor, OnFailureListener listener) {
        if (failure != null) {
            executor.execute(() -> listener.onFailure(failure));
        }
    }
}
