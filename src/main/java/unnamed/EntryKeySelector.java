package unnamed;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

/** Orders DalletoVpnModule.apps() entries (package id to label) by label, case ignored; it has a single tag. */
public final class EntryKeySelector implements Comparator<Map.Entry<String, String>> {

    public EntryKeySelector(final int tag) {
    }

    @Override
    public int compare(final Map.Entry<String, String> a, final Map.Entry<String, String> b) {
        return a.getValue().toLowerCase(Locale.ROOT).compareTo(b.getValue().toLowerCase(Locale.ROOT));
    }
}
