/*
 * Stand-in for Play services' OnCompleteListener (com.google.android.gms:play-services-tasks), which
 * cannot be had here.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
