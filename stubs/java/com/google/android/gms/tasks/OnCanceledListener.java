package com.google.android.gms.tasks;

/** Stand-in for GMS tasks' OnCanceledListener. */
public interface OnCanceledListener {

    void onCanceled();
}
