package info.jalnerex.tumblean.task;

import info.jalnerex.tumblean.client.TumblrClient;

import org.scribe.model.Token;
import org.scribe.model.Verifier;

/**
 * Second OAuth step: trades the request token and the verifier from the authorization redirect for
 * the access token.
 */
public class AccessTokenTask extends DefaultLinkableTask<Void, Void, Token> {

    private final String consumerKey;
    private final String consumerSecret;
    private final Token requestToken;
    private final Verifier verifier;

    /**
     * The consumer key and secret must be the ones the request token was issued for.
     */
    public AccessTokenTask(String consumerKey, String consumerSecret, Token requestToken, Verifier verifier) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.requestToken = requestToken;
        this.verifier = verifier;
    }

    @Override
    protected Token process(Void input) {
        // A new service is built for each exchange.
        return TumblrClient.createOAuthService(consumerKey, consumerSecret)
                .getAccessToken(requestToken, verifier);
    }
}
