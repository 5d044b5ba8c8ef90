package com.inet.authentication.pam;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginRoles;
import com.inet.authentication.base.BasicLoginProcessor;
import org.jvnet.libpam.PAM;
import org.jvnet.libpam.PAMException;
import org.jvnet.libpam.UnixUser;
import com.inet.error.ErrorCode;
import com.inet.plugin.ServerPluginManager;

import java.io.File;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Authorize the user input with PAM, if the input is a valid UNIX username / password.
 * 
 */
@SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Only known file pathes")
public class PamLoginProcessor extends BasicLoginProcessor implements LoginRoles
{
    private static final String SERVICE;

    /**
     * The exception of the static initialization, if any. It is thrown on creation of a processor.
     */
    private static final Exception INIT_EXCPETION;

    private String userName;

    private Set<String> groups;

    static
    {
        String service = null;
        Exception exception = null;
        try
        {
            // find the service name
            String pluginID = ServerPluginManager.getInstance().getCorePluginId();
            if( new File( "/etc/pam.d/" + pluginID ).exists() )
            {
                service = pluginID;
            }
            else if( new File( "/etc/pam.d/login" ).exists() )
            {
                service = "login";
                LOGGER.warn( "Fall back to pam 'login'. Create a file /etc/pam.d/" + pluginID + " if you want a specific pam configurration." );
            }
            else if( new File( "/etc/pam.d/chkpasswd" ).exists() )
            {
                service = "chkpasswd";
                LOGGER.warn( "Fall back to pam 'chkpasswd'. Create a file /etc/pam.d/" + pluginID
                             + " if you want a specific pam configurration." );
            }
            else if( new File( "/etc/pam.d/passwd" ).exists() )
            {
                service = "passwd";
                LOGGER.warn( "Fall back to pam 'passwd'. Create a file /etc/pam.d/" + pluginID
                             + " if you want a specific pam configurration." );
            }
            else
            {
                throw new IllegalStateException( "Pam configuration '/etc/pam.d/" + pluginID + "' or '/etc/pam.d/passwd' not found." );
            }

            if( !new File( "/etc/shadow" ).canRead() )
            {
                LOGGER.warn( "PAM authentication of local users is not possiible due to missing read permissions to /etc/shadow. "
                             + "Please execute enable-pam-for-user.sh in the installation directory to use this feature. "
                             + "Enter '" + System.getProperty( "user.name" ) + "' as user name when requested." );
            }
        }
        catch( Exception ex )
        {
            exception = ex;
        }
        SERVICE = service;
        INIT_EXCPETION = exception;
    }

    /**
     * Create a new Processor for the passed AuthenticationDescription
     * 
     * @param description the data for this processor.
     */
    public PamLoginProcessor( AuthenticationDescription description )
    {
        super( description );
        if( INIT_EXCPETION != null )
        {
            ErrorCode.throwAny( INIT_EXCPETION );
        }
    }

    @Override
    public @Nonnull String getLoginSource()
    {
        return "system";
    }

    @Override
    protected boolean transferClientLoginData( String username, String password, HttpServletRequest httpRequest, HttpServletResponse httpResponse )
        throws Exception
    {
        PAM pam = null;
        userName = null;
        groups = null;
        try
        {
            if( LOGGER.isDebug() )
                LOGGER.debug( "authenticate " + username + " via pam" );
            pam = new PAM( SERVICE );
            UnixUser user = pam.authenticate( username, password );
            userName = user.getUserName();
            groups = user.getGroups();
            return true;
        }
        catch( PAMException ex )
        {
            if( LOGGER.isDebug() )
                LOGGER.debug( ex );
            return true;
        }
        finally
        {
            if( pam != null )
            {
                pam.dispose();
            }
        }
    }

    @Override
    public void requestLoginData( HttpServletRequest httpRequest, HttpServletResponse httpResponse )
    {
        userName = null;
        super.requestLoginData( httpRequest, httpResponse );
    }

    /**
     * Returns the name of the current user if the login was successfully, otherwise null.
     * 
     * @return the name of the current user if the login was successfully, otherwise null.
     */
    @Override
    public String getLoginID()
    {
        return userName;
    }

    /**
     * Return true if the user is member of a group with the name of the role, ignoring case.
     * 
     * @param role the role that should be checked
     * @return true if the user has this role
     */
    @Override
    public boolean isWebUserInRole( String role )
    {
        if( groups != null )
        {
            for( String group : groups )
            {
                if( role.equalsIgnoreCase( group ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Return the assigned RoleNames of the current UserPrinciple.
     * 
     * @return the assigned RoleNamed
     */
    @Override
    @Nonnull
    public Set<String> getRoles()
    {
        return groups;
    }
}
