/*
 * Constant holder with two public string keys and no other behaviour.
 */
package com.callerix.android;

/**
 * Shared preference keys.
 */
public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public QuickstartPreferences() {
    }
}
