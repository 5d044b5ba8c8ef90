package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Host stand-in: a field of user accounts on the users-and-groups page.
 * @param <T> the type of the converted value
 */
public abstract class UserFieldDefinition<T> extends FieldDefinition
{

    /**
     * Creates the field.
     * @param category the key of the panel the field is on
     * @param key the key of the field
     * @param fieldType the type of the field for the page's script
     * @param priority the order in the panel
     */
    protected UserFieldDefinition( String category, String key, String fieldType, int priority )
    {
        super( category, key, fieldType, priority );
    }

    /**
     * Returns the value of the field for an account.
     * @param user the account, may be null for a new account
     * @return the value
     */
    public abstract FieldValue getFieldValue( UserAccount user );

    /**
     * Whether the field is shown for an account.
     * @param user the account
     * @return true if shown
     */
    public abstract boolean isAvailable( UserAccount user );

    /**
     * Puts a converted value into the changes of an account.
     * @param user the account
     * @param data the changes
     * @param value the converted value
     */
    public abstract void save( UserAccount user, UserUpdateData data, Object value );
}
