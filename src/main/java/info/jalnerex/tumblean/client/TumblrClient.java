/*
 * Holds one shared instance with the API client, a pool of named executors and the error listener
 * hub. init() installs a task error handler on LinkableTask that reports through ClientCallbacks:
 * a 401 response becomes ERROR_AUTHORIZATION, and a socket failure anywhere in the cause chain
 * becomes ERROR_CONNECTION. Any other error is not reported. setCredentials must run before
 * setToken, because setToken uses the client that setCredentials creates. The client and the OAuth
 * service each read the host setting when they are created, so a changed setting only affects
 * objects built after the change.
 */
package info.jalnerex.tumblean.client;

import com.tumblr.jumblr.JumblrClient;
import com.tumblr.jumblr.exceptions.JumblrException;

import info.jalnerex.tumblean.task.AsyncJob;
import info.jalnerex.tumblean.task.LinkableTask;
import info.jalnerex.tumblean.task.TaskCallbacks;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.builder.api.TumblrApi;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Holds the one JumblrClient of the app, the executors of the tasks, and turns task errors into
 * client error codes.
 */
public class TumblrClient {

    /**
     * The setting that sends the API and OAuth calls to another host (host[:port]); unset, they go
     * to the service's own hosts.
     */
    public static final String HOST_SETTING = "tumblean.api.host";

    /**
     * The address the authorization page redirects to with oauth_verifier.
     */
    public static final String OAUTH_CALLBACK = "tumblean://oauth/callback";

    public static final int ERROR_AUTHORIZATION = 100;
    public static final int ERROR_CONNECTION = 200;

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final TumblrClient instance = new TumblrClient();

    private final ExecutorPool executorPool = new ExecutorPool();
    private final ClientCallbacks callbacks = new ClientCallbacks();
    /**
     * Stays null until setCredentials runs.
     */
    private JumblrClient client;

    public static TumblrClient getInstance() {
        return instance;
    }

    public ExecutorPool getExecutorPool() {
        return executorPool;
    }

    public ClientCallbacks getCallbacks() {
        return callbacks;
    }

    /**
     * Registers the shared task error handler.
     */
    public void init() {
        LinkableTask.setErrorHandler(new TaskCallbacks.ErrorHandler() {
            @Override
            public void onTaskError(Exception error, LinkableTask<?, ?, ?> task) {
                // The 401 check comes first, so an authorization failure is never reported as a
                // connection error; only a JumblrException carries the response code checked here.
                if (error instanceof JumblrException && ((JumblrException) error).getResponseCode() == 401) {
                    callbacks.error(ERROR_AUTHORIZATION);
                } else if (isConnectionFailure(error)) {
                    // Errors that match neither case reach no listener.
                    callbacks.error(ERROR_CONNECTION);
                }
            }
        });
    }

    private static boolean isConnectionFailure(Throwable error) {
        // Walks the whole cause chain, so a socket exception wrapped inside another exception
        // still counts. SocketTimeoutException is listed on its own because it is not a
        // SocketException subclass.
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof SocketException || t instanceof SocketTimeoutException
                    || t instanceof UnknownHostException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the client for these credentials and hands it to the tasks.
     */
    public void setCredentials(String consumerKey, String consumerSecret, String token, String tokenSecret) {
        client = new JumblrClient(consumerKey, consumerSecret, token, tokenSecret);
        // Read on every call; an empty value is treated the same as an unset one.
        String host = System.getProperty(HOST_SETTING);
        if (host != null && host.length() > 0) {
            client.getRequestBuilder().setHostname(host);
        }
        // The tasks get only a weak reference, so this field is what keeps the client alive;
        // replacing it here lets the previous client be collected.
        AsyncJob.setClient(new WeakReference<JumblrClient>(client));
    }

    public void setToken(String token, String tokenSecret) {
        client.setToken(token, tokenSecret);
    }

    /**
     * The OAuth service of the sign-in, on the host of the setting when it is set.
     */
    public static OAuthService createOAuthService(String consumerKey, String consumerSecret) {
        // Final so the anonymous provider below can capture it.
        final String host = System.getProperty(HOST_SETTING);
        ServiceBuilder builder = new ServiceBuilder().apiKey(consumerKey).apiSecret(consumerSecret)
                .callback(OAUTH_CALLBACK);
        if (host == null || host.length() == 0) {
            return builder.provider(TumblrApi.class).build();
        }
        return builder.provider(new DefaultApi10a() {
            @Override
            public String getRequestTokenEndpoint() {
                return "https://" + host + "/oauth/request_token";
            }

            @Override
            public String getAccessTokenEndpoint() {
                return "https://" + host + "/oauth/access_token";
            }

            @Override
            public String getAuthorizationUrl(Token requestToken) {
                return "https://" + host + "/oauth/authorize?oauth_token=" + requestToken.getToken();
            }
        }).build();
    }

    /**
     * One executor per name, each with its own daemon threads.
     */
    public static class ExecutorPool {
        /**
         * Accessed only inside the synchronized getExecutor.
         */
        private final Map<String, ExecutorService> executors = new HashMap<String, ExecutorService>();

        public synchronized Executor getExecutor(final String name) {
            ExecutorService executor = executors.get(name);
            if (executor == null) {
                // Each name gets three threads that all carry that name; they are daemon threads,
                // so they never keep the JVM running.
                executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, name);
                        thread.setDaemon(true);
                        return thread;
                    }
                });
                // Cached here, so every later call with the same name returns this same executor.
                executors.put(name, executor);
            }
            return executor;
        }
    }
}
