/*
 * Offers Windows sign-in as a system authentication provider. It chooses a WindowsLoginProcessor
 * from the scheme of the Authorization header, builds the description shown for the login type,
 * and keeps only the protocol choice when settings are applied. createLoginProcessor and create
 * both build processors through newLoginProcessor, so a change there affects every path.
 */
package com.inet.authentication.windows;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.SystemAuthenticationProvider;
import com.inet.authentication.base.LoginApiAccessor;
import com.inet.config.Configuration;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class WindowsAuthenticationProvider implements SystemAuthenticationProvider
{

    @Nonnull
    @Override
    public String name()
    {
        // The same string is the i18n key in getDisplayName and the name in the description, and
        // it matches the "windows" logintype value tested by the config structure provider.
        return "windows";
    }

    @Override
    public int getPriority()
    {
        return 100;
    }

    @Nonnull
    public WindowsLoginProcessor newLoginProcessor( @Nonnull AuthenticationDescription description )
    {
        return new WindowsLoginProcessor( description );
    }

    @Nullable
    @Override
    public LoginProcessor createLoginProcessor( @Nonnull AuthenticationDescription description, @Nullable String authorization, HttpServletRequest request, boolean isApplication )
    {
        // A request with no Authorization header offers no Windows credentials, so null is
        // returned without logging anything.
        if( authorization == null )
        {
            return null;
        }
        // For Basic, authenticate(request) runs right after creation. If either step throws, the error is
        // logged and control falls through; a "Basic " header matches neither later prefix, so
        // null is returned.
        if( authorization.startsWith( "Basic " ) )
        {
            try
            {
                WindowsLoginProcessor processor = newLoginProcessor( description );
                processor.authenticate( request );
                return processor;
            }
            catch( Exception e )
            {
                WindowsLoginProcessor.LOGGER.error( e );
            }
        }
        // NTLM and Negotiate headers get a fresh processor without calling authenticate(request). A failure
        // is logged and yields null.
        if( authorization.startsWith( "NTLM " ) || authorization.startsWith( "Negotiate " ) )
        {
            try
            {
                return newLoginProcessor( description );
            }
            catch( Exception e )
            {
                WindowsLoginProcessor.LOGGER.error( e );
                return null;
            }
        }
        // Any other scheme, for example "Bearer abc", gets no processor.
        return null;
    }

    @Nonnull
    @Override
    public String getDisplayName( @Nullable Map<String, String> settings )
    {
        return LoginApiAccessor.I18N.getMsg( name() );
    }

    @Nullable
    @Override
    public AuthenticationDescription getAuthenticationDescription( @Nonnull Map<String, String> settings, boolean isApplication, boolean isProxy )
    {
        // The settings map is changed in place, so the caller must pass a mutable map and will see
        // the added icon and color. The PNG must be on the classpath, because toString is called
        // on the result of getResource.
        settings.put( "icon", getClass().getResource( "/com/inet/authentication/windows/windows8.png" ).toString() );
        settings.put( "color", "#2da2e8" );

        // A proxy uses BasicSupport.Only, and every other case uses BasicSupport.Also.
        return new AuthenticationDescription( this,
                                              settings,
                                              name(),
                                              isProxy ? AuthenticationDescription.BasicSupport.Only : AuthenticationDescription.BasicSupport.Also );
    }

    @Nonnull
    @Override
    public Map<String, String> applySettings( @Nonnull Map<String, String> settings, @Nonnull Configuration configurations, @Nonnull List<Map<String, String>> oldConfigurations )
    {
        // The result is a new map holding only windows.protocols, and every other key in settings
        // is dropped. If settings has no such key, the entry is stored with a null value.
        Map<String, String> config = new HashMap<>();
        config.put( "windows.protocols", settings.get( "windows.protocols" ) );
        return config;
    }

    @Nonnull
    @Override
    public LoginProcessor create( @Nonnull AuthenticationDescription description )
    {
        // Unlike createLoginProcessor, this method checks no header and always returns a new
        // processor.
        return newLoginProcessor( description );
    }
}
