package com.inet.authentication.windows;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginRoles;
import com.inet.authentication.base.BasicLoginProcessor;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import waffle.servlet.spi.NegotiateSecurityFilterProvider;
import waffle.windows.auth.IWindowsAccount;
import waffle.windows.auth.IWindowsAuthProvider;
import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.impl.WindowsAuthProviderImpl;

/**
 * Login with a Windows account through Waffle: user name and password (Basic header or login form) are checked with the
 * Windows logon, a Negotiate or NTLM header goes through Waffle's negotiate provider, limited to the protocols of the
 * setting "windows.protocols". The login ID is the account's full name, the roles are its groups.
 */
public class WindowsLoginProcessor extends BasicLoginProcessor implements LoginRoles
{
    /**
     * The Windows logon of all processors; it also keeps the handshakes that are not finished yet.
     */
    private static final IWindowsAuthProvider AUTH_PROVIDER = new WindowsAuthProviderImpl();

    /**
     * Whether Waffle offers the protocol Negotiate.
     */
    public static final boolean NEGOTIATE_SUPPORTED;

    /**
     * Whether Waffle offers the protocol NTLM.
     */
    public static final boolean NTLM_SUPPORTED;

    static
    {
        NegotiateSecurityFilterProvider offered = new NegotiateSecurityFilterProvider( AUTH_PROVIDER );
        NEGOTIATE_SUPPORTED = offered.isSecurityPackageSupported( "Negotiate" );
        NTLM_SUPPORTED = offered.isSecurityPackageSupported( "NTLM" );
    }

    private final NegotiateSecurityFilterProvider negotiate = new NegotiateSecurityFilterProvider( AUTH_PROVIDER );

    private String loginID;

    private Set<String> roles = Collections.emptySet();

    /**
     * Creates a processor for the login method.
     *
     * @param description the login method with the setting "windows.protocols": empty for Negotiate and NTLM, or one of them
     */
    public WindowsLoginProcessor( @Nullable AuthenticationDescription description )
    {
        super( description );
        String protocols = description == null ? null : description.getSettings().get( "windows.protocols" );
        if( protocols != null && !protocols.isEmpty() )
        {
            negotiate.setProtocols( Collections.singletonList( protocols ) );
        }
    }

    /**
     * Logs in with the user name and password of the request's Basic Authorization header.
     *
     * @param request the request with a Basic Authorization header
     * @throws RuntimeException if the header is broken or the Windows logon refuses the account
     */
    public void authenticate( @Nonnull HttpServletRequest request )
    {
        String authorization = request.getHeader( "Authorization" );
        String decoded = new String( Base64.getDecoder().decode( authorization.substring( 6 ).trim() ), StandardCharsets.UTF_8 );
        int colon = decoded.indexOf( ':' );
        login( AUTH_PROVIDER.logonUser( decoded.substring( 0, colon ), decoded.substring( colon + 1 ) ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean transferClientLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        String authorization = request.getHeader( "Authorization" );
        if( authorization == null || !( authorization.startsWith( "Negotiate " ) || authorization.startsWith( "NTLM " ) ) )
        {
            return super.transferClientLoginData( request, response );
        }
        loginID = null;
        // a protocol that the setting leaves out is not taken
        if( !negotiate.isSecurityPackageSupported( authorization.substring( 0, authorization.indexOf( ' ' ) ) ) )
        {
            return false;
        }
        try
        {
            // null while the handshake goes on; Waffle has then answered with the next token
            login( negotiate.doFilter( request, response ) );
        }
        catch( Exception ex )
        {
            if( LOGGER.isDebug() )
            {
                LOGGER.debug( ex );
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean transferClientLoginData( String user, String password, HttpServletRequest request, HttpServletResponse response )
    {
        loginID = null;
        try
        {
            login( AUTH_PROVIDER.logonUser( user, password ) );
        }
        catch( RuntimeException ex )
        {
            if( LOGGER.isDebug() )
            {
                LOGGER.debug( ex );
            }
        }
        return true;
    }

    /**
     * Takes the login ID and roles of a Windows identity.
     *
     * @param identity the identity, null if there is none yet
     */
    private void login( @Nullable IWindowsIdentity identity )
    {
        if( identity == null )
        {
            return;
        }
        try
        {
            Set<String> groups = new HashSet<>();
            for( IWindowsAccount group : identity.getGroups() )
            {
                groups.add( group.getFqn() );
            }
            roles = groups;
            loginID = identity.getFqn();
        }
        finally
        {
            identity.dispose();
        }
    }

    /**
     * Asks for Basic login data and, unless the login method takes Basic only, for a handshake of the allowed protocols.
     *
     * @param request the request
     * @param response the response
     */
    @Override
    public void requestLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        loginID = null;
        super.requestLoginData( request, response );
        AuthenticationDescription description = getAuthenticationDescription();
        if( description == null || description.getBasicSupport() != AuthenticationDescription.BasicSupport.Only )
        {
            negotiate.sendUnauthorized( response );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getLoginSource()
    {
        return "system";
    }

    /**
     * Returns the full name of the logged in Windows account.
     *
     * @return the name, or null if nobody is logged in
     */
    @Override
    public String getLoginID()
    {
        return loginID;
    }

    /**
     * Whether the logged in account is member of a group with the name of the role, ignoring case.
     *
     * @param role the role
     * @return true if the account has the role
     */
    @Override
    public boolean isWebUserInRole( String role )
    {
        for( String group : roles )
        {
            if( group.equalsIgnoreCase( role ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public Set<String> getRoles()
    {
        return roles;
    }
}
