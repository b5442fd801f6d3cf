/*
 * Stand-in for the OAuth library's short-named verifier: hands on to scribe's
 * org.scribe.model.Verifier.
 */
package org.b.d;

import org.scribe.model.Verifier;

public class l extends Verifier {

    public l(String value) {
        super(value);
    }
}
