// Stand-in for Google Play services' Task: the result, or the failure, of one client call.
package com.google.android.gms.tasks;

import java.util.concurrent.CompletableFuture;

public class Task<T> {
    final CompletableFuture<T> future = new CompletableFuture<>();

    public static <T> Task<T> done(T result) {
        Task<T> task = new Task<>();
        task.future.complete(result);
        return task;
    }

    public static <T> Task<T> failed(Exception error) {
        Task<T> task = new Task<>();
        task.future.completeExceptionally(error);
        return task;
    }
}
