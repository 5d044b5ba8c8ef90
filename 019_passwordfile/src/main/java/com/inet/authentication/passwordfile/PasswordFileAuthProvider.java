/*
 * Wires a password-file login into the authentication framework. The create method reads the file
 * path from a description's settings and points the single shared PasswordFile at it. It then
 * wraps that object, together with the description, in a PasswordFileAuthWUI login processor.
 * createLoginProcessor builds such a processor only for Digest authorization headers.
 * applySettings keeps just the path setting, and getDisplayName localizes the provider name.
 */
package com.inet.authentication.passwordfile;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.config.Configuration;
import com.inet.http.servlet.ClientLocale;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

/**
 * Provides a authentication validation by simple use an username and password from a file.
 */
public class PasswordFileAuthProvider implements AuthenticationProvider
{
    /** The unique name. */
    public static final String NAME = "passwordfile";

    /**
     * One instance per provider. Each create call sets a new path on this same object and hands it
     * out, so processors made earlier see the path from the latest call.
     */
    private final PasswordFile passwordFile = new PasswordFile();

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String name()
    {
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return 444;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LoginProcessor create( AuthenticationDescription description )
    {
        // This key is the same one applySettings copies, so a path saved through it reaches here.
        String passwordfilePath = description.getSettings().get( "passwordfile.path" );
        // If "passwordfile.path" is absent, null is passed on.
        passwordFile.setPasswordFile( passwordfilePath );
        return new PasswordFileAuthWUI( description, passwordFile );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getDisplayName( @Nullable HashMap<String, String> settings )
    {
        try
        {
            // The bundle is resolved on every call with the current thread's client locale, and
            // the provider name serves as the lookup key.
            ResourceBundle bundle = ResourceBundle.getBundle( "com.inet.authentication.passwordfile.i18n.ConfigStructure", ClientLocale.getThreadLocale() );
            return bundle.getString( name() );
        }
        catch( MissingResourceException e )
        {
            // If either the bundle or the key is missing, the plain name "passwordfile" is shown
            // instead.
            return name();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public AuthenticationDescription getAuthenticationDescription( HashMap<String, String> settings, boolean isApplication, boolean isProxy )
    {
        // The isApplication and isProxy flags are ignored, and Basic support is reported as No in
        // every case.
        return new AuthenticationDescription( this, settings, name(), AuthenticationDescription.BasicSupport.No );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public LoginProcessor createLoginProcessor( AuthenticationDescription authenticationDescription, @Nullable String authorization, HttpServletRequest request,
                                                boolean isApplication )
    {
        // The check is case-sensitive and needs the trailing space. For example, null or "Basic
        // abc" gives null, while "Digest username=..." goes on to create.
        if( authorization == null || !authorization.startsWith( "Digest " ) )
        {
            // only handle Digest authentication
            return null;
        }

        return create( authenticationDescription );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Map<String, String> applySettings( Map<String, String> source, Configuration configuration )
    {
        // All other entries in source and the configuration are dropped. If source lacks the path,
        // the key is still stored, with a null value.
        HashMap<String, String> newSettings = new HashMap<String, String>();
        newSettings.put( "passwordfile.path", source.get( "passwordfile.path" ) );
        return newSettings;
    }

}
