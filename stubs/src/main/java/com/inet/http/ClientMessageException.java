package com.inet.http;

/**
 * Host stand-in: an error whose message is meant for the user and is shown to the client as it is.
 */
public class ClientMessageException extends RuntimeException
{

    /**
     * Creates the exception.
     * @param message the message for the user
     */
    public ClientMessageException( String message )
    {
        super( message );
    }
}
