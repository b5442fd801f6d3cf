package info.jalnerex.tumblean.task;

import info.jalnerex.tumblean.client.TumblrClient;

import org.b.d.j;
import org.b.d.l;
import org.scribe.model.Token;

/**
 * Second OAuth step: trades the request token and the verifier from the authorization redirect for
 * the access token.
 */
public class DocumentTask extends DefaultLinkableTask<Void, Void, j> {

    private final String consumerKey;
    private final String consumerSecret;
    private final j requestToken;
    private final l verifier;

    public DocumentTask(String consumerKey, String consumerSecret, j requestToken, l verifier) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.requestToken = requestToken;
        this.verifier = verifier;
    }

    @Override
    protected j process(Void input) {
        Token token = TumblrClient.createOAuthService(consumerKey, consumerSecret)
                .getAccessToken(requestToken, verifier);
        return new j(token.getToken(), token.getSecret());
    }
}
