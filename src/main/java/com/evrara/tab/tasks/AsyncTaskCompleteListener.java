package com.evrara.tab.tasks;

/**
 * T is the result type that both the completion and the cancellation callbacks receive.
 */
public interface AsyncTaskCompleteListener<T> {
    /**
     * Invoked when the AsyncTask has completed its execution.
     * @param result The resulting object from the AsyncTask.
     */
    public void onTaskComplete(T result);
    
    
    /**
     * Invoked when the AsyncTask is cancelled.
     * @param result The resulting object from the AsyncTask.
     */
    public void onTaskCancelled(T result);
    
}
