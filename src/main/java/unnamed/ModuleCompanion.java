package unnamed;

/** DalletoVpnModule's (empty) companion object. */
public final class ModuleCompanion {
}
