/*
 * Task queue with a weighted pending counter that triggers shutdown once it drains after a close
 * was requested.
 */
package unnamed;

public abstract class RefCountedTaskQueue extends BaseTaskQueue {
    public static final int STATE_INIT = 0;
    public boolean closeRequested;
    public long pendingCount;
    public TaskDeque queue;

    public abstract long nextDelay();

    public abstract void shutdown();

    public final void releaseRef(boolean unconfined) {
        // Unconfined references weigh 2^32 and confined ones weigh 1, so both kinds share one
        // long. Example: acquireRef(false) makes 1, then releaseRef(false) makes 0 and calls
        // shutdown.
        this.pendingCount -= unconfined ? 4294967296L : 1L;
        if (this.pendingCount <= 0 && this.closeRequested) {
            shutdown();
        }
    }

    public final void acquireRef(boolean unconfined) {
        this.pendingCount += unconfined ?
                4294967296L :
                1L;
        // Only a confined acquire sets the flag, so acquiring and releasing only unconfined
        // references brings the count to 0 without calling shutdown.
        if (!unconfined) {
            this.closeRequested = true;
        }
    }

    public final boolean runNextTask() {
        TaskDeque taskDeque = this.queue;
        if (taskDeque == null) {
            return false;
        }
        // Runs at most one task, on the calling thread; a null queue or an empty one returns
        // false.
        Task task = (Task) (taskDeque.isEmpty() ? null : taskDeque.removeFirst());
        if (task == null) {
            return false;
        }
        task.run();
        return true;
    }
}
