/*
 * Adapts an EventDispatcher to the EventListener interface, forwarding each event and returning
 * Kotlin's Unit. Equality and hashing follow the wrapped dispatcher, so two wrappers built around
 * the same dispatcher compare equal and hash alike.
 */
package unnamed;

import kotlin.Unit;

public final class EventCallbackWrapper implements EventListener {
    public final EventDispatcher target;

    @Override
    public final Object onEvent(final GeoRules geoRules) {
        this.target.dispatch(geoRules);
        return Unit.INSTANCE;
    }

    @Override
    public final boolean equals(final Object o) {
        if (o instanceof EventListener) {
            // Compares targets by reference, not with equals, which stays consistent with hashCode
            // because identical targets give identical hashes.
            if (o instanceof EventCallbackWrapper && ((EventCallbackWrapper) o).target == this.target) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.target.hashCode();
    }

    public EventCallbackWrapper(final EventDispatcher target) {
        this.target = target;
    }
}
