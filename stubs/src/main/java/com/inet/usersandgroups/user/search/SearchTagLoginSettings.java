package com.inet.usersandgroups.user.search;

/**
 * Host stand-in: the search tag "loginsettings" of user accounts; one value per login, {@code source|loginid} in
 * lower case.
 */
public class SearchTagLoginSettings
{

    /**
     * The name of the tag.
     */
    public static final String KEY = "loginsettings";

    /**
     * Returns the tag value of a login.
     * @param loginSource the login source
     * @param loginID the login ID
     * @return the value
     */
    public static String settingsAsToken( String loginSource, String loginID )
    {
        return ( loginSource + "|" + loginID ).toLowerCase();
    }
}
