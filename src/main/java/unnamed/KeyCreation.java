package unnamed;

/** How a device key was made: in StrongBox or not, with the attestation challenge or without. */
public final class KeyCreation {
    public final boolean strongBox;
    public final boolean attested;

    public KeyCreation(final boolean strongBox, final boolean attested) {
        this.strongBox = strongBox;
        this.attested = attested;
    }
}
