/*
 * Registers the operating-system login as a basic-only login method under the name "pam". Each
 * call of create builds a new PamLoginProcessor for the given description. The display name comes
 * from the message bundle, keyed by that same name. getAuthenticationDescription adds an icon and
 * a color to the caller's settings map and then wraps that map in an AuthenticationDescription.
 */
package com.inet.authentication.pam;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.SystemAuthenticationProvider;
import com.inet.authentication.base.BasicAuthenticationProvider;
import com.inet.authentication.base.LoginApiAccessor;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link com.inet.authentication.AuthenticationProvider} for the login accounts of the operating system, checked with PAM.
 */
public class PamAuthenticationProvider extends BasicAuthenticationProvider implements SystemAuthenticationProvider
{

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String name()
    {
        return "pam";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        // A fixed priority, independent of any settings.
        return 300;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public LoginProcessor create( @Nonnull AuthenticationDescription description )
    {
        return new PamLoginProcessor( description );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getDisplayName( @Nullable Map<String, String> settings )
    {
        // The settings are ignored; the message key is the value of name(), so the displayed text
        // follows any change of that name.
        return LoginApiAccessor.I18N.getMsg( name() );
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public AuthenticationDescription getAuthenticationDescription( @Nonnull Map<String, String> settings, boolean isApplication, boolean isProxy )
    {
        // The caller's map is changed in place, so the caller sees icon and color afterwards; the
        // image must be on the class path, since toString is called directly on the resolved URL.
        settings.put( "icon", getClass().getResource( "/com/inet/authentication/pam/pam.png" ).toString() );
        settings.put( "color", "#e95420" );
        // PAM checks a user name and password only
        return new AuthenticationDescription( this, settings, name(), AuthenticationDescription.BasicSupport.Only );
    }
}
