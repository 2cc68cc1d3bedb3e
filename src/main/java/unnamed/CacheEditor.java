package unnamed;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Edit handle for one cache entry. Commit, abort and newSource take the store lock and throw once
 * the handle is closed. Only the entry's current editor changes the entry.
 */
public final class CacheEditor {
    public final Object cache;
    public final Object entry;
    public boolean closed;
    public final Object writtenFlags;

    public void abort() {
        synchronized ((DiskStore) this.cache) {
            if (this.closed) {
                throw new IllegalStateException("Check failed.");
            }
            // A stale editor, whose entry now has a different editor, is just marked closed.
            if (AuthFlags.isCurrent(((EntryState) this.entry).currentEditor, this)) {
                ((DiskStore) this.cache).completeEdit(this, false);
            }
            this.closed = true;
        }
    }

    public void commit() {
        synchronized ((DiskStore) this.cache) {
            if (this.closed) {
                throw new IllegalStateException("Check failed.");
            }
            if (AuthFlags.isCurrent(((EntryState) this.entry).currentEditor, this)) {
                ((DiskStore) this.cache).completeEdit(this, true);
            }
            this.closed = true;
        }
    }

    /**
     * While the store is shutting down, the edit is aborted at once. Otherwise the entry is only
     * marked pending.
     */
    public void detach() {
        EntryState entryState = (EntryState) this.entry;
        if (AuthFlags.isCurrent(entryState.currentEditor, this)) {
            DiskStore diskStore = (DiskStore) this.cache;
            if (diskStore.shuttingDown) {
                diskStore.completeEdit(this, false);
                return;
            }
            entryState.pending = true;
        }
    }

    public CacheEditor(EditorArgs editorArgs) {
        editorArgs.getClass();
        StoreHandle storeHandle = (StoreHandle) editorArgs.handle;
        this.writtenFlags = storeHandle;
        this.entry = new ClientInitializer(6, this);
        this.cache = (StoreScope) editorArgs.scope;
        this.closed = editorArgs.closed;
    }

    public Source newSource(int i) {
        synchronized ((DiskStore) this.cache) {
            if (this.closed) {
                throw new IllegalStateException("Check failed.");
            }
            if (!AuthFlags.isCurrent(((EntryState) this.entry).currentEditor, this)) {
                // A stale editor gets an EmptySource instead of a file sink.
                return new EmptySource();
            }
            // For an entry not yet created, this records which file indices were written. An index
            // outside the flags array throws.
            if (!((EntryState) this.entry).created) {
                boolean[] zArr = (boolean[]) this.writtenFlags;
                zArr.getClass();
                zArr[i] = true;
            }
            File file = (File) ((EntryState) this.entry).files.get(i);
            try {
                ((DiskStore) this.cache).getClass();
                file.getClass();
                BufferedSink bufferedSink;
                try {
                    // A missing parent directory makes the first open fail, so the directories are
                    // created and the open is retried once. A second failure returns an
                    // EmptySource.
                    bufferedSink = ConfigParser.openSink(file);
                } catch (FileNotFoundException unused) {
                    file.getParentFile().mkdirs();
                    bufferedSink = ConfigParser.openSink(file);
                }
                return new ForwardingSource(bufferedSink, new SourceCallback(0, this));
            } catch (FileNotFoundException unused2) {
                return new EmptySource();
            }
        }
    }

    public CacheEditor(DiskStore diskStore, EntryState entryState) {
        this.cache = diskStore;
        this.entry = entryState;
        boolean[] flags;
        if (entryState.created) {
            // Entries that are already created need no write tracking, so flags stay null.
            flags = null;
        } else {
            diskStore.getClass();
            flags = new boolean[2];
        }
        this.writtenFlags = flags;
    }
}
