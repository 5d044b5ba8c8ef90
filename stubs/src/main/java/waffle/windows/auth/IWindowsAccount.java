package waffle.windows.auth;

/**
 * Stand-in of Waffle's {@code IWindowsAccount} (waffle-jna-jakarta): a Windows account or group. On Windows the real
 * waffle-jna-jakarta jar serves.
 */
public interface IWindowsAccount
{
    /**
     * Returns the fully qualified name of the account.
     *
     * @return the name, {@code DOMAIN\name}
     */
    String getFqn();
}
