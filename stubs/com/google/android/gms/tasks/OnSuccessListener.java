// Stand-in for Play services' Task success listener: called on the main looper with the task's result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
