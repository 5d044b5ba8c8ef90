package com.inet.authentication.base;

import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Host stand-in: the second factor of a login. The host asks it after every login step of a session until it
 * returns true.
 */
public interface TwoFactorManager
{

    /**
     * Checks the second factor; when it is missing, the manager answers the request itself (e.g. forwards to its
     * page) and returns false.
     * @param user the logged in account
     * @param request the request, may be null
     * @param response the response, may be null
     * @return true if the session has passed the second factor or needs none
     */
    boolean check( UserAccount user, HttpServletRequest request, HttpServletResponse response );

    /**
     * Whether the account has second factors set up.
     * @param user the account
     * @return true if so
     */
    boolean hasTwoFactorSettings( UserAccount user );
}
