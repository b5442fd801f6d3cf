package info.jalnerex.tumblean.task;

import info.jalnerex.tumblean.client.TumblrClient;

import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

import java.util.ArrayList;
import java.util.List;

/**
 * First OAuth step: gets a request token and the address where the user authorizes it. The result
 * holds the token at index 0 and the address at index 1.
 */
public class RequestTokenTask extends DefaultLinkableTask<Void, Void, List<Object>> {

    private final String consumerKey;
    private final String consumerSecret;

    public RequestTokenTask(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    @Override
    protected List<Object> process(Void input) {
        OAuthService service = TumblrClient.createOAuthService(consumerKey, consumerSecret);
        Token token = service.getRequestToken();
        // Order matters: AccessTokenTask needs the token from index 0, and the sign-in page is
        // opened at index 1.
        List<Object> result = new ArrayList<Object>();
        result.add(token);
        // The address is built from this token, so it authorizes exactly this request token.
        result.add(service.getAuthorizationUrl(token));
        return result;
    }
}
