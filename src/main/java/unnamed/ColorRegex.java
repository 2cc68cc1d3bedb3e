package unnamed;

/** Another name for TextPattern. */
public final class ColorRegex extends TextPattern {
    public ColorRegex(final String regex) {
        super(regex);
    }

    public ColorRegex(final String regex, final int option) {
        super(regex, option);
    }
}
