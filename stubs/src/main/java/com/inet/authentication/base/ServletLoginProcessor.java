package com.inet.authentication.base;

import java.security.Principal;

import com.inet.authentication.LoginProcessor;
import com.inet.http.servlet.SessionStore;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Host stand-in: the login of a user whom the servlet container has authenticated (login source "system").
 */
public class ServletLoginProcessor extends LoginProcessor
{

    private final HttpServletRequest request;

    /**
     * Creates the processor for the container's user of a request.
     * @param request the request
     */
    public ServletLoginProcessor( HttpServletRequest request )
    {
        this.request = request;
    }

    /**
     * Returns the request the current thread serves; the processor stays in the session after its first request.
     * @return the current request, else the one of the login
     */
    private HttpServletRequest request()
    {
        HttpServletRequest current = SessionStore.getHttpServletRequest();
        return current != null ? current : request;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLoginID()
    {
        Principal principal = request().getUserPrincipal();
        return principal == null ? null : principal.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLoginSource()
    {
        return "system";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean transferClientLoginData( HttpServletRequest req, HttpServletResponse resp )
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestLoginData( HttpServletRequest req, HttpServletResponse resp )
    {
        resp.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWebUserInRole( String role )
    {
        return request().isUserInRole( role );
    }
}
