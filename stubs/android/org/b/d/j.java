/*
 * Stand-in for the OAuth library's short-named token: hands on to scribe's org.scribe.model.Token.
 */
package org.b.d;

import org.scribe.model.Token;

public class j extends Token {

    public j(String token, String secret) {
        super(token, secret);
    }

    public String a() {
        return getToken();
    }

    public String b() {
        return getSecret();
    }
}
