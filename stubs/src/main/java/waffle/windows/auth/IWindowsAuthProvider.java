package waffle.windows.auth;

/**
 * Stand-in of Waffle's {@code IWindowsAuthProvider} (waffle-jna-jakarta), the members the Windows login calls: Windows' security
 * service (SSPI) can't be had on this machine. On Windows the real waffle-jna-jakarta jar serves.
 */
public interface IWindowsAuthProvider
{
    /**
     * Logs a user on with his password.
     *
     * @param username the user name, plain or with domain ({@code DOMAIN\name})
     * @param password the password
     * @return the identity of the user
     * @throws RuntimeException if the user name or password is wrong
     */
    IWindowsIdentity logonUser( String username, String password );

    /**
     * Accepts the security token of a Negotiate or NTLM handshake.
     *
     * @param connectionId the id of the connection that the handshake runs on
     * @param token the token the client sent
     * @param securityPackage the protocol, {@code Negotiate} or {@code NTLM}
     * @return the security context
     * @throws RuntimeException if the token is refused
     */
    IWindowsSecurityContext acceptSecurityToken( String connectionId, byte[] token, String securityPackage );
}
