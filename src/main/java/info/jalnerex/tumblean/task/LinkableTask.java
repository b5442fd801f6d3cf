/*
 * Runs process on a stored input in the background. If the task was not cancelled, it passes the
 * result as input to a linked next task and starts that task, so tasks form a chain. An exception
 * from process is stored, and onPostExecute later reports it on the main thread: first to the
 * task's ErrorCallback, then to the shared static ErrorHandler unless the callback returned true.
 * Without an error, the result goes to the ResultCallback. setInput and setNextTask must be called
 * before execution, because runTask reads both fields from the background thread.
 */
package info.jalnerex.tumblean.task;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import info.jalnerex.tumblean.helper.Logger;
import info.jalnerex.tumblean.task.TaskCallbacks.ErrorCallback;
import info.jalnerex.tumblean.task.TaskCallbacks.ErrorHandler;
import info.jalnerex.tumblean.task.TaskCallbacks.ResultCallback;

import java.io.IOException;
import java.util.concurrent.Executor;

public abstract class LinkableTask<Input, Progress, Output>
        extends AsyncTask<Void, Progress, Output> implements Chainable<Input, Output> {
    /**
     * Shared by every LinkableTask whose getExecutor is not overridden.
     */
    private static Executor linkableExecutor =
            info.jalnerex.tumblean.client.TumblrClient.getInstance().getExecutorPool().getExecutor("LinkableTask");
    /**
     * Set either by runTask or by a failed start. onPostExecute checks it before anything else, so
     * an error suppresses result delivery.
     */
    private Exception error;
    private Input input;
    private Chainable<Output, Object> nextTask;
    private ErrorCallback errorCallback;
    private ResultCallback<Output> resultCallback;
    /**
     * Static fallback for all tasks, reached after the per-task callback.
     */
    private static ErrorHandler errorHandler;

    public static void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final LinkableTask<Input, Progress, Output> executeOn(Executor executor) {

        // Always true here; a subclass can override canExecute to make this return without
        // starting.
        if (canExecute()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // With a null executor nothing runs and no error is recorded.
                if (executor != null) {
                    try {
                        executeOnExecutor(executor);
                    } catch (Exception ex) {
                        error = ex;
                        ex.printStackTrace();
                    }
                }
            } else {
                try {
                    execute();
                } catch (Exception ex) {
                    error = ex;
                    ex.printStackTrace();
                }
            }
        }

        return this;
    }

    protected abstract Output process(Input input) throws IOException;

    /**
     * If process throws, result is still null, so the task returns null and the error is set. If
     * the task is cancelled during process, the result is dropped and the next task is not
     * started.
     */
    protected final Output runTask(Void... params) {
        Output output = null;
        if (!isCancelled()) {
            Output result = null;
            try {
                result = process(input);
                if (!isCancelled()) {
                    if (nextTask != null) {
                        // The cast fails unless the next task is a LinkableTask. The catch below
                        // then records the ClassCastException as this task's error.
                        LinkableTask<Output, Object, Object> task = (LinkableTask<Output, Object, Object>) nextTask;
                        task.setInput(result);
                        // The next task runs on its own getExecutor(), started from this
                        // background thread.
                        task.executeDefault();
                    }
                    output = result;
                }
            } catch (Exception ex) {
                output = result;
                Logger.info(getClass().getSimpleName(), ex.toString());
                ex.printStackTrace();
                error = ex;
            }
        }
        return output;
    }

    public void setErrorCallback(ErrorCallback callback) {
        errorCallback = callback;
    }

    public void setResultCallback(ResultCallback<Output> callback) {
        resultCallback = callback;
    }

    /**
     * The task that gets this task's result as its input and is started with it.
     */
    @SuppressWarnings("unchecked")
    public void setNextTask(Chainable<Output, ?> task) {
        // The cast only widens the generic type so the result can later be passed as input.
        nextTask = (Chainable<Output, Object>) task;
    }

    protected void handleError(Exception ex) {

        if (errorCallback != null) {

            // Returning true marks the error as handled and skips the global handler.
            if (errorCallback.onError(ex)) {
                return;
            }
        }

        if (errorHandler != null) {
            errorHandler.onTaskError(ex, this);
        }
    }

    protected boolean canExecute() {
        return true;
    }

    protected Executor getExecutor() {
        return linkableExecutor;
    }

    public void setInput(Input input) {
        this.input = input;
    }

    public final LinkableTask<Input, Progress, Output> executeDefault() {
        return executeOn(getExecutor());
    }

    protected void deliverResult(Output result) {
        if (resultCallback != null) {
            resultCallback.onResult(result);
        }
    }

    /**
     * Cancels this task and then every linked task by following nextTask. Each task in the chain
     * must be a LinkableTask for the cast to succeed.
     */
    public void cancelAll() {
        LinkableTask<Input, Progress, Output> task = this;
        while (true) {
            task.cancel(true);
            task = (LinkableTask) task.nextTask;
            if (task == null) {
                break;
            }
        }
    }

    @Override
    protected Output doInBackground(Void... voids) {
        return runTask(voids);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCancelled(Output output) {
        super.onCancelled(output);
    }

    @Override
    protected final void onPostExecute(Output output) {
        if (error != null) {
            handleError(error);
        } else if (isCancelled()) {
            Logger.info("LinkableTask", "Cancelled");
        } else {
            deliverResult(output);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Progress... values) {
        super.onProgressUpdate(values);
    }
}
