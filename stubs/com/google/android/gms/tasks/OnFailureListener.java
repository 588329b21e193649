// Stand-in for Play services' Task failure listener: called on the main looper with the task's exception.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
