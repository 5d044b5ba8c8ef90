package com.inet.usersandgroups.user.search;

/**
 * Host stand-in: the search tag "active" of user accounts.
 */
public class SearchTagActive
{

    /**
     * The name of the tag.
     */
    public static final String KEY = "active";

    /**
     * Returns the tag value of an active or inactive account.
     * @param active whether active
     * @return the value
     */
    public static String valueAsString( boolean active )
    {
        return String.valueOf( active );
    }
}
