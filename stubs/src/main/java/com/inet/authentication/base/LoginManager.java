package com.inet.authentication.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.inet.authentication.ActiveAuthenticationProvider;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.TokenAuthenticationProvider;
import com.inet.plugin.ServerPluginManager;
import com.inet.standin.LoginMethods;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * Host stand-in: the login methods of the host and the logins of the sessions.
 */
public class LoginManager
{

    /**
     * The session attribute that holds the login processor of the session.
     */
    public static final String SESSION_LOGIN_PROCESSOR = "Login.Processor";

    /**
     * Returns the login methods: the configured ones ({@link LoginMethods}) in their order, then one for each
     * registered {@link ActiveAuthenticationProvider} that is not configured. The descriptions are those the server
     * uses (first flag of {@code getAuthenticationDescription} true; e.g. the token logins give one only then).
     * @return the login methods
     */
    public static List<AuthenticationDescription> getAllAuthenticationDescriptions()
    {
        List<AuthenticationProvider> providers = ServerPluginManager.getInstance().get( AuthenticationProvider.class );
        List<AuthenticationDescription> result = new ArrayList<>();
        List<String> configured = new ArrayList<>();
        for( LoginMethods.Method method : LoginMethods.get().getMethods() )
        {
            for( AuthenticationProvider provider : providers )
            {
                if( provider.name().equals( method.getProvider() ) )
                {
                    configured.add( provider.name() );
                    AuthenticationDescription description = provider.getAuthenticationDescription( (java.util.Map<String, String>)method.getSettings(), true, false ); // the newest form, it hands on to the older
                    if( description != null )
                    {
                        result.add( description );
                    }
                }
            }
        }
        for( AuthenticationProvider provider : providers )
        {
            if( provider instanceof ActiveAuthenticationProvider && !configured.contains( provider.name() ) )
            {
                AuthenticationDescription description = provider.getAuthenticationDescription( (java.util.Map<String, String>)new HashMap<String, String>(), true, false );
                if( description != null )
                {
                    result.add( description );
                }
            }
        }
        return result;
    }

    /**
     * Whether a login source is that of access tokens ({@link TokenAuthenticationProvider}).
     * @param loginSource the login source
     * @return true if so
     */
    public static boolean isTokenLoginSource( String loginSource )
    {
        for( AuthenticationProvider provider : ServerPluginManager.getInstance().get( AuthenticationProvider.class ) )
        {
            if( provider instanceof TokenAuthenticationProvider && provider.name().equals( loginSource ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a request comes from an application rather than a browser: it does not accept HTML.
     * @param request the request
     * @return true for an application
     */
    public static boolean isApplicationRequest( HttpServletRequest request )
    {
        String accept = request.getHeader( "Accept" );
        return accept == null || !accept.contains( "text/html" );
    }

    /**
     * Returns the login processor of a session.
     * @param session the session, may be null
     * @return the processor or null if nobody is logged in
     */
    public static LoginProcessor getLoginProcessor( HttpSession session )
    {
        return session == null ? null : (LoginProcessor)session.getAttribute( SESSION_LOGIN_PROCESSOR );
    }
}
