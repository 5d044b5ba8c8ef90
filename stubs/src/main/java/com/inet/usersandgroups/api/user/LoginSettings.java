package com.inet.usersandgroups.api.user;

import java.util.Objects;

/**
 * Host stand-in: one login of a user account: the login source, the login ID, data the login method keeps
 * (e.g. a password hash) and a display name.
 */
public class LoginSettings
{

    private final String loginSource;

    private final String loginID;

    private final String additionalData;

    private final String displayName;

    /**
     * Creates login settings without display name.
     * @param loginSource the login source
     * @param loginID the login ID
     * @param additionalData the data of the login method, may be null
     */
    public LoginSettings( String loginSource, String loginID, String additionalData )
    {
        this( loginSource, loginID, additionalData, null );
    }

    /**
     * Creates login settings.
     * @param loginSource the login source
     * @param loginID the login ID
     * @param additionalData the data of the login method, may be null
     * @param displayName the display name, may be null
     */
    public LoginSettings( String loginSource, String loginID, String additionalData, String displayName )
    {
        this.loginSource = loginSource;
        this.loginID = loginID;
        this.additionalData = additionalData;
        this.displayName = displayName;
    }

    /**
     * Returns the login source.
     * @return the source
     */
    public String getLoginSource()
    {
        return loginSource;
    }

    /**
     * Returns the login ID.
     * @return the ID
     */
    public String getLoginID()
    {
        return loginID;
    }

    /**
     * Returns the data of the login method.
     * @return the data, may be null
     */
    public String getAdditionalData()
    {
        return additionalData;
    }

    /**
     * Returns the display name.
     * @return the name, may be null
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Whether these are the settings of a login: same source, login ID ignoring case.
     * @param source the login source
     * @param id the login ID
     * @return true if so
     */
    public boolean isLogin( String source, String id )
    {
        return Objects.equals( loginSource, source ) && loginID != null && loginID.equalsIgnoreCase( id );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return loginSource + "|" + loginID;
    }
}
