package unnamed;

import kotlin.text.Regex;

/** CSS-style colours: HEX "#RRGGBB" or "#RRGGBBAA"; RGB "rgb(r, g, b)" or "rgba(r, g, b, a)". */
public final class ColorPatterns {
    public static final Regex HEX = new Regex("#([0-9a-fA-F]{6})([0-9a-fA-F]{2})?");
    public static final Regex RGB = new Regex(
            "rgba?\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*(?:,\\s*([0-9.eE+-]+)\\s*)?\\)");

    private ColorPatterns() {
    }
}
