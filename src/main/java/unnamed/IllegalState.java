package unnamed;

import kotlin.NoWhenBranchMatchedException;

/** Thrown by a when that matched no branch (Kotlin's NoWhenBranchMatchedException). */
public final class IllegalState extends NoWhenBranchMatchedException {
    public IllegalState() {
    }
}
