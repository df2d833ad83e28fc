// Stand-in for Google Play services' Task (not served here): the stand-ins' tasks never complete, so success listeners are
// never called; only a task made by forResult (a test's value, see FirebaseInstanceId) is complete and calls them at once.
package com.google.android.gms.tasks;

public class Task<T> {

    private boolean isComplete;
    private T result;

    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.isComplete = true;
        task.result = result;
        return task;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        // Runs the listener synchronously, not posted later.
        if (isComplete)
            listener.onSuccess(result);
        return this;
    }
}
