/*
 * Stand-in for Google Play services' Task: an already finished result, or the exception that
 * ended it. Tasks.await hands either on.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {

    final TResult result;

    final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public TResult getResult() {
        return result;
    }
}
