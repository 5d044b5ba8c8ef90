package com.inet.authentication.passkeys.server.handler;

import com.inet.annotations.JsonData;

/**
 * Request data for getting the passkey credentials
 */
@JsonData
public class PasskeyGetCredentialsRequest {

    /**
     * Boxed so that a request without this field leaves it null rather than failing to bind.
     */
    private Boolean isSignUp;
    private String userName;

    private PasskeyGetCredentialsRequest() { // hidden
    }

    /**
     * @return true if the user is signing up, false otherwise
     */
    public boolean getIsSignup() {
        // A missing flag (null) counts as a login, not a sign-up.
        return isSignUp == null ? false : isSignUp.booleanValue();
    }

    /**
     * @return the user name of the user that is about to sign in
     */
    public String getUserName() {
        return userName;
    }
}
