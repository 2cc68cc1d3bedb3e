package host;

/**
 * The host's stand-in user: the person in front of the device. A test or the host console sets
 * what they do before the call that shows the biometric prompt or opens the code scanner.
 */
public final class HostUser {

    /** true: the user passes the biometric prompt; false: they cancel it. */
    public static volatile boolean authenticates = true;

    /** The text of the code the user scans; null: they close the scanner without one. */
    public static volatile String scanned;

    /** true: the device has no code scanner (no Google services), so a scan fails. */
    public static volatile boolean scannerMissing;

    private HostUser() {
    }
}
