package unnamed;

import java.io.File;
import java.io.IOException;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/** Kotlin's File.readText and writeText in UTF-8. */
public final class FileIo {
    private FileIo() {
    }

    public static String readText(final File file) throws IOException {
        return FilesKt.readText(file, Charsets.UTF_8);
    }

    public static String source(final File file) throws IOException {
        return readText(file);
    }

    public static void writeText(final File file, final String text) throws IOException {
        FilesKt.writeText(file, text, Charsets.UTF_8);
    }
}
