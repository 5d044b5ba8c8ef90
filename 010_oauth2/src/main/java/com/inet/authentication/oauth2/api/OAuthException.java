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
     * @param action the error message
     */
    public OAuthException( String action )
    {
        // Unchecked, so methods along the login flow need not declare it.
        super( action );
    }

}
