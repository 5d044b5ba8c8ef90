package com.inet.authentication;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Host stand-in: a login processor whose login happens elsewhere (an identity provider, a login script, a login
 * form of its own); it redirects the client there and takes the answer.
 */
public abstract class RemoteLoginProcessor extends LoginProcessor
{

    /**
     * Creates the processor.
     * @param description the login method
     */
    protected RemoteLoginProcessor( AuthenticationDescription description )
    {
        super( description );
    }

    /**
     * Whether this processor takes the data of a login form.
     * @return true if so
     */
    public boolean supportsFormLogin()
    {
        return false;
    }

    /**
     * Takes the data of a submitted login form.
     * @param request the request
     * @param response the response
     * @return true if the data were handled
     */
    public boolean transferFormLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        return false;
    }
}
