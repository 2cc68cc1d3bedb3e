package unnamed;

/** Arguments of a scrollToEnd command. */
public interface ScrollEndCallback {
}
