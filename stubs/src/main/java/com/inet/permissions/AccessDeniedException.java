package com.inet.permissions;

import com.inet.error.ErrorCode;

/**
 * Host stand-in: the current user lacks a permission.
 */
public class AccessDeniedException extends RuntimeException
{

    /**
     * Creates the exception for a missing permission.
     * @param permission the permission
     */
    public AccessDeniedException( Permission permission )
    {
        super( "Access denied, missing permission: " + permission );
    }

    /**
     * Creates the exception with a message.
     * @param message the message
     * @param errorCode the error code
     */
    public AccessDeniedException( String message, ErrorCode errorCode )
    {
        super( message );
    }
}
