// Stand-in for Google Play services' Task (not served here): the stand-ins' tasks never complete, so success listeners are never called.
package com.google.android.gms.tasks;

public class Task<T> {

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return this;
    }
}
