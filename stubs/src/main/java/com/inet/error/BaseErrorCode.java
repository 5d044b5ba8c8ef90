package com.inet.error;

/**
 * Host stand-in: the error codes of the server itself.
 */
public enum BaseErrorCode implements ErrorCode
{
    /** The request needs a logged-in user but there is none. */
    UserNotLoggedIn;
}
