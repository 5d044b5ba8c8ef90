package com.inet.authentication;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Host stand-in: an extension told about logins.
 */
public interface LoginListener
{

    /**
     * Called when a login failed.
     * @param loginID the login ID that was tried, may be null
     * @param request the request
     * @param response the response; a listener may set "Retry-After" to slow down the client
     */
    void userLoginFailed( String loginID, HttpServletRequest request, HttpServletResponse response );
}
