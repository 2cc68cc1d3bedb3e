/*
 * Factory that ignores its scope context and returns the same stored object on every call.
 */
package unnamed;

public final class ConstantFactory implements Factory {
    public final Object value;

    @Override
    public Object create(final ScopeContext scopeContext) {
        return this.value;
    }

    public ConstantFactory(final Object value) {
        this.value = value;
    }
}
