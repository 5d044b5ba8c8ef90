/*
 * Provides the "external" authentication provider, which logs users in through a login script on
 * another web server. create builds a ScriptLoginProcessor for the configured script URL.
 * getAuthenticationDescription turns the stored Basic-support setting into a BasicSupport value
 * and adds display hints. applySettings calls the script once while settings are saved and records
 * which HTTP authentication schemes its 401 answer offers.
 */
package com.inet.authentication.script;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationDescription.BasicSupport;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.SystemAuthenticationProvider;
import com.inet.authentication.base.BasicAuthenticationProvider;
import com.inet.authentication.base.LoginApiAccessor;
import com.inet.authentication.script.structure.ExternalLoginStructureProvider;
import com.inet.config.Configuration;
import com.inet.error.ErrorCode;
import com.inet.http.servlet.SessionStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

/**
 * The external authentication provider. It creates the {@link ScriptLoginProcessor} if the configuration contains a
 * valid url of a web server script.
 */
public class ExternalAuthenticationProvider extends BasicAuthenticationProvider implements SystemAuthenticationProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String name()
    {
        return "external";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return 300;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings( { "javadoc" } )
    @Nonnull
    public LoginProcessor create( AuthenticationDescription desc )
    {
        HashMap<String, String> settings = desc.getSettings();

        String loginUrlStr = settings.get( "external.loginurl" );
        // Only URLs that pass the HTTP check go further; any other value, including a missing one,
        // reaches the exception at the end.
        if( ExternalLoginStructureProvider.isHttpUrl( loginUrlStr ) )
        {
            try
            {
                URL loginUrl = new URL( loginUrlStr );
                HttpServletRequest request = SessionStore.getHttpServletRequest();
                // The current request is read from SessionStore, so this needs a request bound to
                // the running thread.
                URL ownUrl = new URL( request.getRequestURL().toString() );
                // make sure we don't start the login script on our selfs
                if( !loginUrl.equals( ownUrl ) )
                {
                    // Boolean.parseBoolean gives true only for "true" in any letter case; a
                    // missing trustall entry therefore means certificates are checked normally.
                    return new ScriptLoginProcessor( desc, loginUrl,
                                                     Boolean.parseBoolean( settings.get( "external.trustall" ) ) );
                }
            }
            catch( MalformedURLException e )
            {
                ErrorCode.throwAny( e );
            }
        }
        // This is reached when the URL is not HTTP or when it equals this server's own request
        // URL.
        throw new IllegalArgumentException( "[1509]The argument " + loginUrlStr + " for LoginURL is invalid." );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getDisplayName(@Nullable HashMap<String, String> settings)
    {
        return LoginApiAccessor.I18N.getMsg( name() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings( { "javadoc" } )
    @Nullable
    public AuthenticationDescription getAuthenticationDescription( HashMap<String, String> settings, boolean isApplication,
                                                                   boolean isProxy )
    {
        String basicSupport = settings.get( "external.basicsupport" );
        BasicSupport support;
        try
        {
            // valueOf matches the exact constant name, so null, an empty value or a differently
            // cased name all fall back to No.
            support = BasicSupport.valueOf( basicSupport );
        }
        catch( Exception e )
        {
            support = BasicSupport.No;
        }
        settings.put( "icon", getClass().getResource( "/com/inet/authentication/script/script.png" ).toString() );
        settings.put( "color", "#943b3b" );
        return new AuthenticationDescription( this, settings, name(), support );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings( { "javadoc" } )
    @Nonnull
    public Map<String, String> applySettings( Map<String, String> data, Configuration currentSettings )
    {
        // The returned map holds only the three external.* keys; values may be null when absent
        // from the submitted data.
        Map<String, String> map = new HashMap<>();
        String loginUrl = data.get( "external.loginurl" );
        String trust = data.get( "external.trustall" );
        String basic = data.get( "external.basicsupport" );
        // The script is probed only when "external" is the login type being saved; otherwise the
        // submitted basicsupport value is stored unchanged.
        if( "external".equals( data.get( "logintype" ) ) )
        {
            // This starts as No so that a failed probe or a response other than 401 leaves Basic
            // support off.
            basic = BasicSupport.No.name();
            // fetchLoginChallenge never returns normally, so this one-element array is how the
            // connection it opened reaches the code below.
            HttpURLConnection[] cons = new HttpURLConnection[1];
            try
            {
                // The helper has no description and is used only to send one request to the
                // script.
                ScriptLoginProcessor helper = new ScriptLoginProcessor( null, new URL( loginUrl ),
                                                                        Boolean.parseBoolean( trust ) );
                // Every exception is ignored on purpose, because only the status and headers left
                // on the connection are examined.
                helper.fetchLoginChallenge( cons );
            }
            catch( Throwable e )
            {
            }
            try
            {
                HttpURLConnection con = cons[0];
                if( con != null && con.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED )
                {
                    List<String> header = con.getHeaderFields().get( "WWW-Authenticate" );
                    boolean basicSupport = false;
                    boolean other = false;
                    if( header != null )
                    {
                        for( String entry : header )
                        {
                            // For example, the headers "Basic realm=x" and "Negotiate" give Also,
                            // "Basic realm=x" alone gives Only, and "Negotiate" alone gives No.
                            if( entry.startsWith( "Basic " ) )
                            {
                                basicSupport = true;
                            }
                            else
                            {
                                other = true;
                            }
                        }
                    }
                    BasicSupport support;
                    if( basicSupport )
                    {
                        if( other )
                        {
                            support = BasicSupport.Also;
                        }
                        else
                        {
                            support = BasicSupport.Only;
                        }
                    }
                    else
                    {
                        support = BasicSupport.No;
                    }
                    basic = support.name();
                }
            }
            catch( IOException e )
            {
                // A failure while reading the status is only logged at debug level, and basic
                // stays No.
                LoginProcessor.LOGGER.debug( e );
            }
        }
        map.put( "external.loginurl", loginUrl );
        map.put( "external.trustall", trust );
        map.put( "external.basicsupport", basic );
        return map;
    }

}
