package com.inet.authentication.passkeys.server.handler;

import com.inet.annotations.JsonData;

/**
 * Request data for verifying a passkey: the answer of the browser's WebAuthn authenticator, either a new credential
 * (sign-up: attestation object and client data) or a signed assertion (login: authenticator data, signature, client
 * data and user handle). All binary values are in standard Base64.
 */
@JsonData
public class PasskeyVerifyCredentialsRequest {

    private String rawId;
    private String clientDataJSON;
    private String attestationObject;
    private String authenticatorData;
    private String signature;
    private String userHandle;

    private PasskeyVerifyCredentialsRequest() { // hidden
    }

    /**
     * @return the id of the credential, also the login ID of the passkey
     */
    public String getRawId() {
        return rawId;
    }

    /**
     * @return the client data JSON of the ceremony
     */
    public String getClientDataJSON() {
        return clientDataJSON;
    }

    /**
     * @return the attestation object of a new credential, null for a login
     */
    public String getAttestationObject() {
        return attestationObject;
    }

    /**
     * @return the authenticator data of an assertion, null for a sign-up
     */
    public String getAuthenticatorData() {
        return authenticatorData;
    }

    /**
     * @return the signature of an assertion, null for a sign-up
     */
    public String getSignature() {
        return signature;
    }

    /**
     * @return the user handle of an assertion, may be null
     */
    public String getUserHandle() {
        return userHandle;
    }
}
