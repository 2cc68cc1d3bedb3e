package unnamed;

/** Base of a registry with no behaviour of its own. */
public class Registry {
}
