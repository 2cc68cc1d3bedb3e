package unnamed;

/**
 * The tunnel's state as the service reports it; name().toLowerCase(Locale.ROOT) is the value
 * statusJson sends to the app.
 */
public enum VpnState {
    OFF,
    CHECKING,
    CONNECTED,
    RECOVERING,
    WAITING_NETWORK
}
