package unnamed;

/**
 * The service's name for UrlLabeler's short label of a server link.
 */
public final class ServerLabels {
    private ServerLabels() {
    }

    public static String label(String link) {
        return UrlLabeler.buildLabel(link);
    }
}
