package com.inet.authentication.passwordfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The password file of the password file login: a text file (UTF-8) with one user per line,
 * {@code user:password}. The user name ends at the first colon, so a password may contain colons.
 * Empty lines and lines starting with {@code #} are skipped. The file is read on every lookup, so
 * changes of the file and of its path apply to the next login.
 */
public class PasswordFile
{

    /**
     * The path of the file; null until a path is set.
     */
    private volatile String path;

    /**
     * Sets the path of the file.
     * 
     * @param path the path, may be null
     */
    public void setPasswordFile( String path )
    {
        this.path = path;
    }

    /**
     * Returns the password of a user.
     * 
     * @param user the user name, compared exactly
     * @return the password, or null if the user is not in the file, no path is set or the file can't be read
     */
    public String getPassword( String user )
    {
        String file = path;
        if( file == null || file.isEmpty() || user == null )
        {
            return null;
        }
        try
        {
            for( String line : Files.readAllLines( Path.of( file ), StandardCharsets.UTF_8 ) )
            {
                int colon = line.indexOf( ':' );
                if( colon > 0 && !line.startsWith( "#" ) && line.substring( 0, colon ).equals( user ) )
                {
                    return line.substring( colon + 1 );
                }
            }
        }
        catch( IOException e )
        {
            PasswordFileAuthWUI.LOGGER.error( e );
        }
        return null;
    }
}
