package waffle.windows.auth.impl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.inet.standin.Host;

import waffle.windows.auth.IWindowsAccount;
import waffle.windows.auth.IWindowsAuthProvider;
import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.IWindowsSecurityContext;

/**
 * Stand-in of Waffle's {@code WindowsAuthProviderImpl} (waffle-jna-jakarta), which asks Windows' security service (SSPI):
 * that can't be had on this machine, so this one checks the accounts of a file. On Windows the real waffle-jna-jakarta jar
 * serves.
 * <p>
 * The start-up file names the accounts file with the key {@code windows.accounts}. Each line of it is one account,
 * {@code DOMAIN\name:password:DOMAIN\group,DOMAIN\group}; lines starting with {@code #} are skipped. A Negotiate or NTLM
 * token is taken as the name of the account that the client logs on with.
 */
public class WindowsAuthProviderImpl implements IWindowsAuthProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public IWindowsIdentity logonUser( String username, String password )
    {
        String[] account = findAccount( username );
        if( account == null || !account[1].equals( password ) )
        {
            throw new SecurityException( "Logon failure: unknown user name or bad password." );
        }
        return new Identity( account );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IWindowsSecurityContext acceptSecurityToken( String connectionId, byte[] token, String securityPackage )
    {
        String[] account = findAccount( new String( token, StandardCharsets.UTF_8 ) );
        if( account == null )
        {
            throw new SecurityException( "The logon attempt failed." );
        }
        Identity identity = new Identity( account );
        return new IWindowsSecurityContext()
        {
            @Override
            public IWindowsIdentity getIdentity()
            {
                return identity;
            }

            @Override
            public void dispose()
            {
                // nothing held
            }
        };
    }

    /**
     * Finds an account of the accounts file by its full name or by the name without domain, ignoring case.
     *
     * @param username the name
     * @return the fields of the account line (name, password, groups), or null
     */
    private static String[] findAccount( String username )
    {
        String file = Host.current() == null ? null : Host.current().getSettings().getProperty( "windows.accounts" );
        if( file == null || username == null )
        {
            return null;
        }
        try
        {
            for( String line : Files.readAllLines( Path.of( file ), StandardCharsets.UTF_8 ) )
            {
                String[] account = line.trim().split( ":", 3 );
                if( line.startsWith( "#" ) || account.length < 2 )
                {
                    continue;
                }
                String fqn = account[0];
                if( fqn.equalsIgnoreCase( username ) || fqn.substring( fqn.indexOf( '\\' ) + 1 ).equalsIgnoreCase( username ) )
                {
                    return account;
                }
            }
            return null;
        }
        catch( IOException ex )
        {
            throw new UncheckedIOException( ex );
        }
    }

    /**
     * A logged-on account of the file.
     */
    private static class Identity implements IWindowsIdentity
    {
        private final String[] account;

        /**
         * Creates the identity.
         *
         * @param account the fields of the account line
         */
        Identity( String[] account )
        {
            this.account = account;
        }

        @Override
        public String getFqn()
        {
            return account[0];
        }

        @Override
        public IWindowsAccount[] getGroups()
        {
            if( account.length < 3 || account[2].isBlank() )
            {
                return new IWindowsAccount[0];
            }
            String[] names = account[2].split( "," );
            IWindowsAccount[] groups = new IWindowsAccount[names.length];
            for( int i = 0; i < names.length; i++ )
            {
                String name = names[i].trim();
                groups[i] = () -> name;
            }
            return groups;
        }

        @Override
        public void dispose()
        {
            // nothing held
        }
    }
}
