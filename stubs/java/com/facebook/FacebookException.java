// Stand-in for the Facebook Android SDK 4.x (FacebookException), a plain stand-in because the real library cannot be had here.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
