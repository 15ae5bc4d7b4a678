package com.pelbefen.asynctask;

/**
 * Class used to publish the result of the AsyncTask
 */
public class AsyncTaskResult<T> {

    public T object;
    public Exception exception;

    /**
     * Each constructor sets exactly one of object or exception; the other field stays null.
     */
    public AsyncTaskResult(T object) {
        this.object = object;
    }

    public AsyncTaskResult(Exception exception) {
        this.exception = exception;
    }
}
