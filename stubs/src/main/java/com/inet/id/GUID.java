package com.inet.id;

import java.io.Serializable;
import java.security.SecureRandom;

/**
 * Host stand-in: a globally unique ID of 25 characters (lower case letters and digits).
 */
public final class GUID implements Serializable, Comparable<GUID>
{

    private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String value;

    private GUID( String value )
    {
        this.value = value;
    }

    /**
     * Creates a new random ID.
     * @return the ID
     */
    public static GUID generateNew()
    {
        StringBuilder builder = new StringBuilder( 25 );
        for( int i = 0; i < 25; i++ )
        {
            builder.append( CHARS.charAt( RANDOM.nextInt( CHARS.length() ) ) );
        }
        return new GUID( builder.toString() );
    }

    /**
     * Parses an ID.
     * @param value the string form
     * @return the ID
     * @throws IllegalArgumentException if the value is no ID
     */
    public static GUID valueOf( String value )
    {
        if( value == null || value.length() != 25 )
        {
            throw new IllegalArgumentException( "Invalid GUID: " + value );
        }
        return new GUID( value.toLowerCase() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof GUID && ( (GUID)obj ).value.equals( value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return value.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( GUID other )
    {
        return value.compareTo( other.value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return value;
    }
}
