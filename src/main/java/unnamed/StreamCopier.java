package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;

/** Kotlin's InputStream.copyTo and readBytes. */
public class StreamCopier {
    StreamCopier() {
    }

    /** Copies everything from in to out; returns the byte count. */
    public static long copy(final InputStream in, final OutputStream out, final int bufferSize) throws IOException {
        return ByteStreamsKt.copyTo(in, out, bufferSize);
    }

    /** HeadlessJsTaskContext.getInstance: the headless task registry of a React context. */
    public static SyncRegistry forContext(final com.facebook.react.bridge.ReactContext context) {
        return SyncRegistry.forContext(context);
    }

    public static byte[] readBytes(final InputStream in) throws IOException {
        return ByteStreamsKt.readBytes(in);
    }
}
