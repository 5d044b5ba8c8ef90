package com.inet.usersandgroups.api.user;

import java.util.LinkedHashMap;
import java.util.Map;

import com.inet.usersandgroups.api.UserField;

/**
 * Host stand-in: field values to write into a user account; a null value removes the field.
 */
public class MutableUserData
{

    private final Map<UserField<?>, Object> values = new LinkedHashMap<>();

    /**
     * Sets a value.
     * @param field the field
     * @param value the value, null removes it
     * @param <T> the type of the value
     */
    public <T> void put( UserField<T> field, T value )
    {
        values.put( field, value );
    }

    /**
     * Returns a value set here.
     * @param field the field
     * @param <T> the type of the value
     * @return the value or null
     */
    @SuppressWarnings( "unchecked" )
    public <T> T get( UserField<T> field )
    {
        return (T)values.get( field );
    }

    /**
     * Returns all values set here.
     * @return the values by field
     */
    public Map<UserField<?>, Object> getValues()
    {
        return values;
    }
}
