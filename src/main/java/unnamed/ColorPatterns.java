package unnamed;

/** CSS-style colours: HEX "#RRGGBB" or "#RRGGBBAA"; RGB "rgb(r, g, b)" or "rgba(r, g, b, a)". */
public final class ColorPatterns {
    public static final ColorRegex HEX = new ColorRegex("#([0-9a-fA-F]{6})([0-9a-fA-F]{2})?");
    public static final ColorRegex RGB = new ColorRegex(
            "rgba?\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*(?:,\\s*([0-9.eE+-]+)\\s*)?\\)");

    private ColorPatterns() {
    }
}
