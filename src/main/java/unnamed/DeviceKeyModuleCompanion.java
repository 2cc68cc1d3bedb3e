package unnamed;

/** DeviceKeyModule's (empty) companion object. */
public final class DeviceKeyModuleCompanion {
}
