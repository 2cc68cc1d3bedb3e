package unnamed;

import android.content.Context;

/**
 * Open helper whose delegate is built on first database access, not at construction.
 */
public final class LazySupportOpenHelper implements SupportOpenHelper {
    public final Context context;
    public final String databaseName;
    public final LazyImpl lazyDelegate;
    public boolean writeAheadEnabled;
    public final Configuration configuration;

    @Override
    public final SupportDatabase getWritableDatabase() {
        return ((SupportDelegate) lazyDelegate.getValue()).getDatabase(true);
    }

    @Override
    public final void close() {
        // Closing before any access does nothing, instead of creating the delegate just to close
        // it.
        if (lazyDelegate.value != LazyState.UNINITIALIZED) {
            ((SupportDelegate) lazyDelegate.getValue()).close();
        }
    }

    @Override
    public final String getDatabaseName() {
        return this.databaseName;
    }

    @Override
    public final void setWriteAheadLoggingEnabled(final boolean writeAheadEnabled) {
        if (lazyDelegate.value != LazyState.UNINITIALIZED) {
            ((SupportDelegate) this.lazyDelegate.getValue()).setWriteAheadLoggingEnabled(writeAheadEnabled);
        }
        // The setting is remembered even when the delegate does not exist yet.
        this.writeAheadEnabled = writeAheadEnabled;
    }

    public LazySupportOpenHelper(final Context context, final String databaseName, final Configuration configuration) {
        context.getClass();
        configuration.getClass();
        this.context = context;
        this.databaseName = databaseName;
        this.configuration = configuration;
        final DelegateFactory delegateFactory = new DelegateFactory(3, this);
        this.lazyDelegate = new LazyImpl(delegateFactory);
    }
}
