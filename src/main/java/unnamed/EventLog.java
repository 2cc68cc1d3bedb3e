package unnamed;

import java.util.ArrayDeque;

/**
 * The service's event lines for the app, oldest first; callers lock on it.
 */
public final class EventLog extends ArrayDeque<String> {
}
