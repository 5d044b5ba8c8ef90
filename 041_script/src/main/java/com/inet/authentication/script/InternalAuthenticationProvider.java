package com.inet.authentication.script;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationDescription.BasicSupport;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.SystemAuthenticationProvider;
import com.inet.authentication.base.LoginApiAccessor;
import com.inet.authentication.base.ServletLoginProcessor;
import com.inet.config.Configuration;
import com.inet.error.ErrorCode;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.EncodingFunctions;
import com.inet.logging.LogManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

/**
 * This authentication provider uses the servlet login. If the local LoginServlet requests a login, it is used as
 * login script. Otherwise the login is done by the servlet container.
 */
public class InternalAuthenticationProvider implements SystemAuthenticationProvider
{
    private static boolean probeChecked;

    private static boolean probeResult;

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String name()
    {
        return "internal";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return 500;
    }

    /**
     * Return the URL to the local LoginServlet. The current url is used to create the url, only the path to the servlet
     * is added.
     *
     * @param request the servlet request
     * @return URL for the LoginServlet
     * @throws MalformedURLException if an error happened
     */
    private static URL createLoginServletURL( HttpServletRequest request ) throws MalformedURLException
    {
        StringBuilder url = new StringBuilder();
        url.append( request.getScheme() );
        url.append( "://" );
        url.append( request.getServerName() );
        url.append( ":" );
        url.append( request.getServerPort() );
        String path = request.getContextPath();
        String requestUrl = request.getRequestURI();
        if( !requestUrl.startsWith( path ) )
        {
            path = EncodingFunctions.encodeUrlPath( path );
        }
        url.append( path ).append( "/LoginServlet" );
        return new URL( url.toString() );
    }

    /**
     * Check if the login requires the external login servlet. This is done once by calling the
     * login servlet. If this servlet returns a 401 with a WWW-Authenticate header the external login is required.
     *
     * @param request the current request
     * @return <code>true</code> if external login is required, otherwise <code>false</code>
     */
    private static boolean isExternalLoginRequired( HttpServletRequest request )
    {
        if( !probeChecked )
        {
            probeChecked = true;
            try
            {
                URL url = createLoginServletURL( request );
                HttpURLConnection con = (HttpURLConnection)url.openConnection();
                ScriptLoginProcessor.configureTrust( con, true );
                con.setAllowUserInteraction( false );
                try
                {
                    con.getInputStream().close();
                    probeResult = false;
                }
                catch( IOException e )
                {
                    if( con.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED
                        && con.getHeaderField( "WWW-Authenticate" ) != null )
                    {
                        probeResult = true;
                    }
                    con.disconnect();
                    LogManager.getLogger( "Authentication" ).debug( e );
                }
            }
            catch( Throwable e )
            {
                probeResult = false;
                LogManager.getLogger( "Authentication" ).debug( e );
            }
        }
        return probeResult;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public LoginProcessor create( AuthenticationDescription desc )
    {
        HttpServletRequest request = SessionStore.getHttpServletRequest();
        if( isExternalLoginRequired( request ) )
        {
            try
            {
                HashMap<String, String> settings = desc.getSettings();
                URL url = createLoginServletURL( request );
                return new ScriptLoginProcessor( desc, url, Boolean.parseBoolean( settings.get( "external.trustall" ) ) );
            }
            catch( MalformedURLException e )
            {
                ErrorCode.throwAny( e );
            }
        }
        Principal principal = request.getUserPrincipal();
        if( principal != null && principal.getName() != null )
        {
            // the user was authenticated by the servlet container
            return new ServletLoginProcessor( request );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings( { "javadoc" } )
    @Nullable
    public LoginProcessor createLoginProcessor( AuthenticationDescription desc, @Nullable String authorization,
                                                HttpServletRequest request, boolean isApplication )
    {
        return null;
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
        settings.put( "color", "#dac642" );
        return new AuthenticationDescription( this, settings, name(), BasicSupport.No );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings( { "javadoc" } )
    @Nonnull
    public Map<String, String> applySettings( Map<String, String> data, Configuration currentSettings )
    {
        Map<String, String> map = new HashMap<>();
        map.put( "external.loginurl", data.get( "external.loginurl" ) );
        map.put( "external.trustall", data.get( "external.trustall" ) );
        return map;
    }

}
