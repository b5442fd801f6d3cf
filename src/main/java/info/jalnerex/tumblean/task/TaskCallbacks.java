package info.jalnerex.tumblean.task;

/**
 * Callbacks of LinkableTask: the task's own result and error callbacks, and the shared handler
 * that errors reach when the task's own callback does not handle them.
 */
public final class TaskCallbacks {

    public interface ResultCallback<T> {
        void onResult(T result);
    }

    /**
     * Returns true when the error is handled, so the shared ErrorHandler is skipped.
     */
    public interface ErrorCallback {
        boolean onError(Exception error);
    }

    public interface ErrorHandler {
        /**
         * Gets the task as well, so one handler can serve all tasks.
         */
        void onTaskError(Exception error, LinkableTask<?, ?, ?> task);
    }
}
