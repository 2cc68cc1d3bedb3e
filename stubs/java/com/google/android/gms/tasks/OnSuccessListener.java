package com.google.android.gms.tasks;

/** Stand-in for GMS tasks' OnSuccessListener. */
public interface OnSuccessListener {

    void onSuccess(Object result);
}
