package com.inet.usersandgroups;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.usersandgroups.api.UserField;

/**
 * Host stand-in: the users-and-groups module with its logger and the fields every user account has.
 */
public class UsersAndGroups
{

    /**
     * The logger of the users and groups.
     */
    public static final Logger LOGGER = LogManager.getLogger( "UsersAndGroups" );

    /**
     * The email address of a user.
     */
    public static final UserField<String> FIELD_EMAIL = new UserField<>( "email" );

    /**
     * The first name of a user.
     */
    public static final UserField<String> FIELD_FIRSTNAME = new UserField<>( "firstname" );

    /**
     * The last name of a user.
     */
    public static final UserField<String> FIELD_LASTNAME = new UserField<>( "lastname" );
}
