/*
 * Stand-in for Google Play services' Tasks. The stand-in's tasks are already finished, so await
 * returns at once: the result, or an ExecutionException around the task's failure.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException, InterruptedException {
        if (task.exception != null) {
            throw new ExecutionException(task.exception);
        }
        return task.result;
    }
}
