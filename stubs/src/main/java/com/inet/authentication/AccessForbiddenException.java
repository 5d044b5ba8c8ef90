package com.inet.authentication;

/**
 * Host stand-in: the login is valid but gives no access to the requested resource.
 */
public class AccessForbiddenException extends RuntimeException
{

    /**
     * Creates the exception.
     */
    public AccessForbiddenException()
    {
        super( "Access forbidden" );
    }
}
