package unnamed;

import java.util.Set;

/** An APK's package name (null when it cannot be parsed), version and signer digests. */
public final class ArchiveInfo {
    public final String packageName;
    public final long versionCode;
    public final Set<String> signers;

    public ArchiveInfo(String packageName, long versionCode, Set<String> signers) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.signers = signers;
    }
}
