/*
 * Final subclass of Registry that adds no members of its own.
 */
package unnamed;

public final class DefaultRegistry extends Registry {
}
