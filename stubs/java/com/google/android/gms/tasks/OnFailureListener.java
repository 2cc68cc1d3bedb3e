package com.google.android.gms.tasks;

/** Stand-in for GMS tasks' OnFailureListener. */
public interface OnFailureListener {

    void onFailure(Exception e);
}
