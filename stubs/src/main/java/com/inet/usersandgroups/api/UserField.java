package com.inet.usersandgroups.api;

/**
 * Host stand-in: the key of a value that a user account holds.
 * @param <T> the type of the value
 */
public class UserField<T>
{

    private final String key;

    /**
     * Creates the field.
     * @param key the unique key
     */
    public UserField( String key )
    {
        this.key = key;
    }

    /**
     * Returns the key.
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * Whether changes of the value are written to the log of value changes.
     * @return true if so
     */
    public boolean isValueChangeLoggable()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof UserField && ( (UserField<?>)obj ).key.equals( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return key;
    }
}
