package com.inet.authentication.token.server.data;

import com.inet.annotations.JsonData;

/**
 * Used as parameter when generating a new token.
 * 
 *
 */
@JsonData
public class TokenRequestData {

    /**
     * There are no setters and the constructor is private; both getters return null when a value
     * was never filled in.
     */
    private String loginSource;

    private String tokenId;

    private TokenRequestData() {
    }

    /**
     * Get the typ of token that should be requested. Either {@code bearer} or {@code hmac}
     * @return the type of the token
     */
    public String getLoginSource() {
        return loginSource;
    }

    /**
     * Get the ID of the token.
     * @return the ID
     */
    public String getTokenId() {
        return tokenId;
    }
}
