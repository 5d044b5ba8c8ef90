package waffle.servlet.spi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import waffle.windows.auth.IWindowsAuthProvider;
import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.IWindowsSecurityContext;

/**
 * Stand-in of Waffle's {@code NegotiateSecurityFilterProvider} (waffle-jna-jakarta): the Negotiate and NTLM handshake of a
 * request, with the stand-in's {@code WindowsAuthProviderImpl} in place of Windows' security service, so every handshake ends
 * after the client's first token. On Windows the real waffle-jna-jakarta jar serves.
 */
public class NegotiateSecurityFilterProvider
{
    private final IWindowsAuthProvider auth;

    private List<String> protocols = new ArrayList<>( List.of( "Negotiate", "NTLM" ) );

    /**
     * Creates the provider offering Negotiate and NTLM.
     *
     * @param auth the Windows authentication provider
     */
    public NegotiateSecurityFilterProvider( IWindowsAuthProvider auth )
    {
        this.auth = auth;
    }

    /**
     * Sets the protocols offered and accepted.
     *
     * @param protocols the protocols, {@code Negotiate} and/or {@code NTLM}
     */
    public void setProtocols( List<String> protocols )
    {
        this.protocols = protocols;
    }

    /**
     * Whether a protocol is offered.
     *
     * @param securityPackage the protocol
     * @return true if it is one of the protocols
     */
    public boolean isSecurityPackageSupported( String securityPackage )
    {
        for( String protocol : protocols )
        {
            if( protocol.equalsIgnoreCase( securityPackage ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the client for a handshake: one {@code WWW-Authenticate} header for each protocol.
     *
     * @param response the response
     */
    public void sendUnauthorized( HttpServletResponse response )
    {
        for( String protocol : protocols )
        {
            response.addHeader( "WWW-Authenticate", protocol );
        }
    }

    /**
     * Runs the handshake with the token of the request's {@code Authorization} header.
     *
     * @param request the request
     * @param response the response
     * @return the identity logged on
     * @throws IOException if the response fails
     * @throws RuntimeException if the token is refused
     */
    public IWindowsIdentity doFilter( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        String header = request.getHeader( "Authorization" );
        int space = header.indexOf( ' ' );
        String securityPackage = header.substring( 0, space );
        byte[] token = Base64.getDecoder().decode( header.substring( space + 1 ).trim() );
        String connectionId = request.getRemoteAddr() + ":" + request.getRemotePort();
        IWindowsSecurityContext context = auth.acceptSecurityToken( connectionId, token, securityPackage );
        try
        {
            return context.getIdentity();
        }
        finally
        {
            context.dispose();
        }
    }
}
