/*
 * Supplies an authentication provider that checks logins against a password file whose path comes
 * from the configuration settings. create reads that path from the description's settings and sets
 * it on the provider's single PasswordFile. It then wraps that same instance in a
 * PasswordFileAuthWUI, so every processor it returns holds one shared object. createLoginProcessor
 * hands out a processor only for Digest authorization headers and returns null otherwise.
 * applySettings reduces incoming settings to the one password file path key, the same key that
 * create later reads.
 */
package com.inet.authentication.passwordfile;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.passwordfile.structure.PasswordFileAuthStructureProvider;
import com.inet.config.Configuration;
import com.inet.http.servlet.ClientLocale;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import jakarta.servlet.http.HttpServletRequest;

public class PasswordFileAuthProvider implements AuthenticationProvider
{

    /** the name of this provider */
    public static final String NAME = "passwordfile";

    /**
     * Created once in the constructor and passed to every login processor that create returns, so
     * each create call sets the path again on an object earlier processors also hold.
     */
    private final PasswordFile passwordFile;

    /**
     * constructor
     */
    public PasswordFileAuthProvider()
    {
        this.passwordFile = new PasswordFile();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String name()
    {
        return NAME;
    }

    /**
     * give a priority
     * 
     * @return int
     */
    @Override
    public int getPriority()
    {
        // Constant priority, the same for any settings or request.
        return 444;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LoginProcessor create( AuthenticationDescription authenticationDescription )
    {
        // If the settings lack this key, Map.get yields null and that null is passed straight to
        // setPasswordFile.
        String path = authenticationDescription.getSettings().get( PasswordFileAuthStructureProvider.PASSWORD_FILE );
        passwordFile.setPasswordFile( path );
        return new PasswordFileAuthWUI( authenticationDescription, passwordFile );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName( HashMap<String, String> settings )
    {
        try
        {
            // The bundle is looked up on every call using the current thread's client locale, and
            // the provider name is the lookup key.
            ResourceBundle res = ResourceBundle.getBundle( "com.inet.authentication.passwordfile.structure.i18n.ConfigStructure",
                                                           ClientLocale.getThreadLocale() );
            return res.getString( name() );
        }
        catch( MissingResourceException e )
        {
            // A missing bundle or a missing key both fall back to the raw provider name, so a
            // display name is always returned.
            return name();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AuthenticationDescription getAuthenticationDescription( HashMap<String, String> settings, boolean isApplication, boolean isProxy )
    {
        // Basic authentication is declared unsupported, and the isApplication and isProxy flags do
        // not affect the description.
        return new AuthenticationDescription( this, settings, name(), AuthenticationDescription.BasicSupport.No );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LoginProcessor createLoginProcessor( AuthenticationDescription description, String authorization, HttpServletRequest request, boolean isApplication )
    {
        // Passwordfile login can handle Digest if it exists
        if( authorization != null && authorization.startsWith( "Digest " ) )
        {
            // The prefix check is case-sensitive and needs the trailing space: "Digest abc" gets a
            // processor, while "Basic abc", "digest abc" or a null header fall through to null.
            return create( description );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> applySettings( Map<String, String> settings, Configuration config )
    {
        // Only the password file path survives; every other incoming key is dropped, and a missing
        // path is stored as a null value, which HashMap permits.
        HashMap<String, String> newSettings = new HashMap<String, String>();
        newSettings.put( PasswordFileAuthStructureProvider.PASSWORD_FILE,
                         settings.get( PasswordFileAuthStructureProvider.PASSWORD_FILE ) );
        return newSettings;
    }

}
