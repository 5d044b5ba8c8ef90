package com.inet.authentication.token.server.data;

import com.inet.annotations.JsonData;

/**
 * Answer when generating a new token: the login source, the token id and the full token.
 */
@JsonData
public class TokenResponseData {

    private String loginSource;

    private String tokenId;

    private String token;

    /**
     * Creates the answer for a generated token.
     *
     * @param loginSource the type of the token, either {@code bearer} or {@code hmac}
     * @param tokenId the id of the token, null for HMAC
     * @param token the full token, empty for HMAC
     */
    public TokenResponseData( String loginSource, String tokenId, String token ) {
        this.loginSource = loginSource;
        this.tokenId = tokenId;
        this.token = token;
    }

    /**
     * Get the full token. It is shown once only; afterwards only its hash is stored.
     *
     * @return the token
     */
    public String getToken() {
        return token;
    }

    /**
     * Get the id of the token.
     *
     * @return the id
     */
    public String getTokenId() {
        return tokenId;
    }
}
