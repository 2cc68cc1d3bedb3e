package unnamed;

/** The scope a Factory makes its value for. */
public interface ScopeContext {
}
