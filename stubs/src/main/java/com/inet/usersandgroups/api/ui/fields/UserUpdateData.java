package com.inet.usersandgroups.api.ui.fields;

import java.util.ArrayList;
import java.util.List;

import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;

/**
 * Host stand-in: the changes of a user account that the fields collect when the page saves; the host writes them
 * into the account afterwards.
 */
public class UserUpdateData
{

    private final MutableUserData userData = new MutableUserData();

    private final List<LoginSettings> added = new ArrayList<>();

    private final List<LoginSettings> removed = new ArrayList<>();

    /**
     * Returns the field values to write.
     * @return the values
     */
    public MutableUserData getUserData()
    {
        return userData;
    }

    /**
     * Adds a login to the account.
     * @param settings the login
     */
    public void addAddedLoginSettings( LoginSettings settings )
    {
        added.add( settings );
    }

    /**
     * Removes a login from the account.
     * @param settings the login
     */
    public void addRemovedLoginSettings( LoginSettings settings )
    {
        removed.add( settings );
    }

    /**
     * Returns the logins to add.
     * @return the logins
     */
    public List<LoginSettings> getAddedLoginSettings()
    {
        return added;
    }

    /**
     * Returns the logins to remove.
     * @return the logins
     */
    public List<LoginSettings> getRemovedLoginSettings()
    {
        return removed;
    }
}
