package com.inet.authentication.oauth2.api;

import com.inet.annotations.PublicApi;

/**
 * OAuth error
 *
 */
@PublicApi
public class OAuthException extends RuntimeException
{

    /**
     * @param message the error message
     */
    public OAuthException( String message )
    {
        // Unchecked, so methods along the login flow need not declare it.
        super( message );
    }

}
