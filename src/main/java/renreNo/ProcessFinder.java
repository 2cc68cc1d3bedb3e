package renreNo;

/**
 * Implemented on the Java side and handed to the core: the uid owning a connection.
 */
public interface ProcessFinder {
    long findProcessByConnection(String protocol, String tunnelAddr, long tunnelPort, String localAddr, long localPort);
}
