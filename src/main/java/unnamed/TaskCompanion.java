package unnamed;

/** The companion object of DalletoBackgroundTask; it has no members. */
public final class TaskCompanion {
}
