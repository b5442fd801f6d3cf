/*
 * Base for tasks that run on the executor named "JumblrTask" instead of LinkableTask's default
 * one.
 */
package info.jalnerex.tumblean.task;

import com.tumblr.jumblr.JumblrClient;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

public abstract class AsyncJob<Input, Progress, Output> extends LinkableTask<Input, Progress, Output> {
    /**
     * Static, so one setClient call replaces the client for every instance of every subclass.
     */
    protected static WeakReference<JumblrClient> clientRef;
    private static Executor jumblrExecutor =
            info.jalnerex.tumblean.client.TumblrClient.getInstance().getExecutorPool().getExecutor("JumblrTask");

    public static void setClient(WeakReference<JumblrClient> client) {
        clientRef = client;
    }

    @Override
    protected Executor getExecutor() {
        return jumblrExecutor;
    }

}
