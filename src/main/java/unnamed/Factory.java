package unnamed;

/** Makes a value for a scope. */
public interface Factory {
    Object create(ScopeContext scopeContext);
}
