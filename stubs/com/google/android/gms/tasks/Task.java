/*
 * Stand-in for Play services' Task (com.google.android.gms:play-services-tasks), which cannot be had
 * here: a result that is already there; listeners run at once on the calling thread.
 */
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;

    private Task(T result) {
        this.result = result;
    }

    /** Stand-in detail: a successful task with this result. */
    public static <T> Task<T> completed(T result) {
        return new Task<>(result);
    }

    public T getResult() {
        return result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
