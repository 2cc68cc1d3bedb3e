package com.google.mlkit.vision.codescanner;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;

import host.HostUser;
import unnamed.ScanTask;

/**
 * Stand-in for ML Kit's GmsBarcodeScanning and the scanner client it gives. The person who points
 * the camera is the host's stand-in user (HostUser).
 */
public final class GmsBarcodeScanning {

    private GmsBarcodeScanning() {
    }

    public static GmsBarcodeScanning getClient(Context context, GmsBarcodeScannerOptions options) {
        return new GmsBarcodeScanning();
    }

    /** The scan ends with the user's code, a cancel (no code), or a failure when there is no scanner. */
    public Task startScan() {
        if (HostUser.scannerMissing) {
            return new ScanTask(null, new IllegalStateException("code scanner module unavailable"));
        }
        String scanned = HostUser.scanned;
        return new ScanTask(scanned == null ? null : new Barcode(scanned), null);
    }
}
