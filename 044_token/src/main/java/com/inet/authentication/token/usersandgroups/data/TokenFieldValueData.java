package com.inet.authentication.token.usersandgroups.data;

import com.inet.annotations.JsonData;

import java.util.List;
import java.util.Objects;

/**
 * Pojo of a single token see. {@link com.inet.authentication.token.server.bearer.TokenLoginData}
 */
@JsonData
public class TokenFieldValueData
{

    private String loginSource;

    private String tokenId;

    //only filled on creating of the token
    private String token;

    private String description;

    private List<String> permissions;

    private long lastUsed;

    /**
     * Private, so in the code here instances come only from the factory method.
     */
    private TokenFieldValueData()
    {

    }

    /**
     *
     * @param loginSource    the login source for the permissions
     * @param tokenId        the token id
     * @param token          only filled if the token is first create
     * @param description    the description, dropped if it equals the token id
     * @param permissions    the login source permissions
     * @param lastUsed       the last use time
     * @return the data set
     */
    public static TokenFieldValueData from( String loginSource, String tokenId, String token, String description, List<String> permissions, long lastUsed )
    {
        TokenFieldValueData tokenData = new TokenFieldValueData();
        tokenData.loginSource = loginSource;
        tokenData.tokenId = tokenId;
        tokenData.token = token;
        // Objects.equals also treats two nulls as equal. For example, tokenId "abc" with
        // description "abc" gives a null description.
        if( Objects.equals( tokenId, description ) )
        {
            description = null;
        }
        tokenData.description = description;
        // The list is kept by reference, not copied, so the caller must not change it afterwards.
        tokenData.permissions = permissions;
        tokenData.lastUsed = lastUsed;
        return tokenData;
    }

    /**
     * The login source to assign the permissions to the token on login.
     * @return the login source
     */
    public String getLoginSource()
    {
        return loginSource;
    }

    /**
     * Set the full token for editing
     * @param token the token
     */
    public void setToken( String token )
    {
        // Token is the only field with a setter; all other fields are fixed once the factory
        // method has filled them.
        this.token = token;
    }

    /**
     * Get the full token. Only filled on creating, afterwards it is stored only as hashed token.
     * @return the token
     */
    public String getToken()
    {
        return token;
    }

    /**
     * Get the token id what is displayed in the ui to not show the complete token.
     * @return the token id
     */
    public String getTokenId()
    {
        return tokenId;
    }

    /**
     * Get the description.
     * @return the description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Get the permission name of the token to display it in the list.
     * @return the permissions
     */
    public List<String> getPermissions()
    {
        return permissions;
    }

    /**
     * Get the last use date.
     * @return the last used date.
     */
    public long getLastUsed()
    {
        return lastUsed;
    }

}
