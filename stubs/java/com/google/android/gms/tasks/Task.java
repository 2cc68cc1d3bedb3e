package com.google.android.gms.tasks;

/** Stand-in for GMS Task, as the code scanner's startScan() returns it; ScanTask is the kind. */
public abstract class Task {
}
