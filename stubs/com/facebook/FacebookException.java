// Stand-in for the Facebook SDK 4.x's FacebookException (not served by any registry as a plain library).
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
