package com.inet.authentication.base;

import java.util.HashMap;
import java.util.Map;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationDescription.BasicSupport;
import com.inet.authentication.AuthenticationProvider;

/**
 * Host stand-in: a provider of logins with user name and password ({@link BasicLoginProcessor}); its login
 * methods support Basic authentication besides the login form.
 */
public abstract class BasicAuthenticationProvider implements AuthenticationProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public AuthenticationDescription getAuthenticationDescription( Map<String, String> settings, boolean isApplication, boolean isProxy )
    {
        return getAuthenticationDescription( settings == null || settings instanceof HashMap ? (HashMap<String, String>)settings
                        : new HashMap<>( settings ), isApplication, isProxy );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AuthenticationDescription getAuthenticationDescription( HashMap<String, String> settings, boolean isApplication, boolean isProxy )
    {
        return new AuthenticationDescription( this, settings, name(), BasicSupport.Also );
    }
}
