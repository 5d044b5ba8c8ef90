package com.inet.usersandgroups.api.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;

/**
 * Host stand-in: a user account of the {@link UserManager}. An instance is a snapshot; changes go through the
 * user manager, which then holds a new snapshot.
 */
public class UserAccount
{

    private final GUID id;

    private final String name;

    private final UserAccountType type;

    private final boolean active;

    private final Map<String, Object> values;

    private final List<LoginSettings> loginSettings;

    private final Set<String> roles;

    private final Set<String> permissions;

    /**
     * Creates the snapshot; called by the user manager.
     * @param id the ID
     * @param name the account name
     * @param type the account type
     * @param active whether the account is active
     * @param values the field values by field key
     * @param loginSettings the logins
     * @param roles the roles (groups)
     * @param permissions the keys of the permissions
     */
    UserAccount( GUID id, String name, UserAccountType type, boolean active, Map<String, Object> values, List<LoginSettings> loginSettings,
                 Set<String> roles, Set<String> permissions )
    {
        this.id = id;
        this.name = name;
        this.type = type;
        this.active = active;
        this.values = Collections.unmodifiableMap( values );
        this.loginSettings = Collections.unmodifiableList( new ArrayList<>( loginSettings ) );
        this.roles = Collections.unmodifiableSet( new LinkedHashSet<>( roles ) );
        this.permissions = Collections.unmodifiableSet( new LinkedHashSet<>( permissions ) );
    }

    /**
     * Returns the ID.
     * @return the ID
     */
    public GUID getID()
    {
        return id;
    }

    /**
     * Returns the account name.
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the name shown for the user: first and last name if set, else the account name.
     * @return the display name
     */
    public String getDisplayName()
    {
        String first = getValue( UsersAndGroups.FIELD_FIRSTNAME );
        String last = getValue( UsersAndGroups.FIELD_LASTNAME );
        String full = ( ( first == null ? "" : first ) + " " + ( last == null ? "" : last ) ).trim();
        return full.isEmpty() ? name : full;
    }

    /**
     * Returns the account type.
     * @return the type
     */
    public UserAccountType getAccountType()
    {
        return type;
    }

    /**
     * Whether the account is active; an inactive account can't log in.
     * @return true if active
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * Returns the value of a field.
     * @param field the field
     * @param <T> the type of the value
     * @return the value or null
     */
    @SuppressWarnings( "unchecked" )
    public <T> T getValue( UserField<T> field )
    {
        return (T)values.get( field.getKey() );
    }

    /**
     * Returns the field values by field key.
     * @return the values
     */
    Map<String, Object> getValues()
    {
        return values;
    }

    /**
     * Returns the logins of the account.
     * @return the login settings
     */
    public List<LoginSettings> getLoginSettings()
    {
        return loginSettings;
    }

    /**
     * Returns the roles (groups) of the account.
     * @return the roles
     */
    public Set<String> getRoles()
    {
        return roles;
    }

    /**
     * Returns the keys of the permissions of the account.
     * @return the permission keys
     */
    public Set<String> getPermissions()
    {
        return permissions;
    }
}
