package com.inet.lib.json;

/**
 * Host stand-in: a text that is no JSON or does not fit the wanted type.
 */
public class JsonException extends RuntimeException
{

    /**
     * Creates the exception.
     * @param message the message
     * @param cause the cause
     */
    public JsonException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
