package unnamed;

import android.os.Handler;

/** Runs work on a Handler's thread; immediate says whether work may run at once when already there. */
public final class HandlerScheduler {
    public final Handler handler;
    public final boolean immediate;

    public HandlerScheduler(final Handler handler, final boolean immediate) {
        this.handler = handler;
        this.immediate = immediate;
    }
}
