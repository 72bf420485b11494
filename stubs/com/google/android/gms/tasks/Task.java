// Stand-in for the Play services Tasks API: a result that completes once and then calls its listeners.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public abstract class Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<Runnable> pending = new ArrayList<>();

    boolean finish(TResult value, Exception e) {
        List<Runnable> listeners;
        synchronized (this) {
            if (complete) return false;
            complete = true;
            result = value;
            exception = e;
            listeners = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable listener : listeners) listener.run();
        return true;
    }

    private Task<TResult> whenComplete(Runnable listener) {
        synchronized (this) {
            if (!complete) {
                pending.add(listener);
                return this;
            }
        }
        listener.run();
        return this;
    }

    public synchronized boolean isComplete() { return complete; }

    public synchronized boolean isSuccessful() { return complete && exception == null; }

    public synchronized Exception getException() { return exception; }

    public synchronized TResult getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        // getResult wraps the failure in a plain RuntimeException here, where Play services throws
        // a RuntimeExecutionException.
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return whenComplete(() -> listener.onComplete(this));
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        // Runs the listener inline on whichever thread completes the task or adds the listener;
        // Play services' Task posts listeners added without an executor to the main thread.
        return addOnSuccessListener(Runnable::run, listener);
    }

    public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        return whenComplete(() -> {
            if (isSuccessful()) executor.execute(() -> listener.onSuccess(result));
        });
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return whenComplete(() -> {
            if (!isSuccessful()) listener.onFailure(exception);
        });
    }

    public <R> Task<R> continueWithTask(Continuation<TResult, Task<R>> continuation) {
        TaskCompletionSource<R> next = new TaskCompletionSource<>();
        addOnCompleteListener(task -> {
            try {
                continuation.then(task).addOnCompleteListener(done -> next.getTask().finish(done.result, done.exception));
            } catch (Exception e) {
                next.setException(e);
            }
        });
        return next.getTask();
    }

    public <R> Task<R> onSuccessTask(SuccessContinuation<TResult, R> continuation) {
        return continueWithTask(task -> {
            if (!task.isSuccessful()) throw task.exception;
            return continuation.then(task.result);
        });
    }
}
