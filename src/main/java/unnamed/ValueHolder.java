/*
 * Mutable, serializable holder for a single value.
 */
package unnamed;

import java.io.Serializable;

public final class ValueHolder implements Serializable {
    public Object value;

    @Override
    public final String toString() {
        // Returns "null" when no value is set.
        return String.valueOf(this.value);
    }
}
