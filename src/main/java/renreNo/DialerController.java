package renreNo;

/**
 * Implemented on the Java side and handed to the core: it protects each socket the core opens.
 */
public interface DialerController {
    boolean protectFd(long fd);
}
