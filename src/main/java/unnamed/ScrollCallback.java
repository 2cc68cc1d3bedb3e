package unnamed;

/** Arguments of a scrollTo command. */
public interface ScrollCallback {
}
