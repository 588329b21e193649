// Stand-in for Play services' Task: completed once (setResult/setException, from any thread); every listener is
// posted to the main looper when the task is complete, never called inside addOn...; null listeners are ignored;
// a listener bound to an activity is skipped once that activity is destroyed.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(null, listener);
    }

    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        if (listener != null) {
            whenComplete(() -> {
                if (exception == null && (activity == null || !activity.isDestroyed())) {
                    listener.onSuccess(result);
                }
            });
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (listener != null) {
            whenComplete(() -> {
                if (exception != null) {
                    listener.onFailure(exception);
                }
            });
        }
        return this;
    }

    public synchronized void setResult(TResult result) {
        this.result = result;
        finish();
    }

    public synchronized void setException(Exception exception) {
        this.exception = exception;
        finish();
    }

    private synchronized void whenComplete(Runnable delivery) {
        if (complete) {
            mainHandler.post(delivery);
        } else {
            waiting.add(delivery);
        }
    }

    private void finish() {
        complete = true;
        for (Runnable delivery : waiting) {
            mainHandler.post(delivery);
        }
        waiting.clear();
    }
}
