package unnamed;

/** The updater's download state as progress() reports it: "idle", "downloading", "done" or "error". */
public final class DownloadProgress {
    public final String state;
    public final long bytes;
    public final long size;
    public final String error;

    public DownloadProgress(String state, long bytes, long size, String error) {
        this.state = state;
        this.bytes = bytes;
        this.size = size;
        this.error = error;
    }

    // A copy with some fields replaced. The mask bits (1 state, 2 bytes, 4 size, 8 error) keep the old
    // value; the size is always kept, and a replaced state is the failure state "error".
    public static DownloadProgress copyDefault(DownloadProgress p, long bytes, String error, int mask) {
        return new DownloadProgress((mask & 1) != 0 ? p.state : "error",
                (mask & 2) != 0 ? p.bytes : bytes,
                p.size,
                (mask & 8) != 0 ? p.error : error);
    }
}
