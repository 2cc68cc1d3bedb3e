package unnamed;

/** What ProxyProbeConfig.callXray throws; it is a CoreException and a ServerException too. */
public final class XrayException extends ServerException {
    public XrayException(String message) {
        super(message);
    }
}
