package unnamed;

/** The same failure as CoreException, under the name VpnUtilKt tests for. */
public class ServerException extends CoreException {
    public ServerException(String message) {
        super(message);
    }
}
