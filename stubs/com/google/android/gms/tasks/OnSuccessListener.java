/*
 * Stand-in for Play services' OnSuccessListener (com.google.android.gms:play-services-tasks), which
 * cannot be had here.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
