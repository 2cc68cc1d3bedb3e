package unnamed;

/** Stand-in for GMS Task<Barcode> as the code scanner's startScan() returns it; ScanTask is the kind. */
public abstract class ScannerStartTask {
}
