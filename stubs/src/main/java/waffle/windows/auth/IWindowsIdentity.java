package waffle.windows.auth;

/**
 * Stand-in of Waffle's {@code IWindowsIdentity} (waffle-jna-jakarta): a logged-on Windows account. On Windows the real
 * waffle-jna-jakarta jar serves.
 */
public interface IWindowsIdentity
{
    /**
     * Returns the fully qualified name of the account.
     *
     * @return the name, {@code DOMAIN\name}
     */
    String getFqn();

    /**
     * Returns the groups the account is member of.
     *
     * @return the groups
     */
    IWindowsAccount[] getGroups();

    /**
     * Frees the identity.
     */
    void dispose();
}
