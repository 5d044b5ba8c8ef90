package waffle.windows.auth;

/**
 * Stand-in of Waffle's {@code IWindowsSecurityContext} (waffle-jna-jakarta): the state of a Negotiate or NTLM handshake. On
 * Windows the real waffle-jna-jakarta jar serves.
 */
public interface IWindowsSecurityContext
{
    /**
     * Returns the identity that the handshake logged on.
     *
     * @return the identity
     */
    IWindowsIdentity getIdentity();

    /**
     * Frees the context.
     */
    void dispose();
}
