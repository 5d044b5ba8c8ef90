package com.inet.usersandgroups.api.ui.fields;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Host stand-in: reads the email addresses of user accounts.
 */
public class EmailAddressHelper
{

    private static final EmailAddressHelper INSTANCE = new EmailAddressHelper();

    private static final Pattern ADDRESS = Pattern.compile( "[^@\\s]+@[^@\\s]+\\.[^@\\s]+" );

    /**
     * Returns the helper.
     * @return the instance
     */
    public static EmailAddressHelper get()
    {
        return INSTANCE;
    }

    /**
     * Whether an account has a valid email address.
     * @param id the account ID
     * @return true if so
     */
    public boolean isAvailable( GUID id )
    {
        UserAccount account = UserManager.getInstance().getUserAccount( id );
        return account != null && !getValidEmailAddressesFrom( account.getValue( UsersAndGroups.FIELD_EMAIL ) ).isEmpty();
    }

    /**
     * Returns the valid addresses of an email field value (addresses separated by commas, semicolons or blanks).
     * @param value the field value, may be null
     * @return the addresses
     */
    public List<String> getValidEmailAddressesFrom( String value )
    {
        List<String> addresses = new ArrayList<>();
        if( value != null )
        {
            for( String address : value.split( "[,;\\s]+" ) )
            {
                if( ADDRESS.matcher( address ).matches() )
                {
                    addresses.add( address );
                }
            }
        }
        return addresses;
    }
}
