/*
 * Plugs PAM login into the server: it adds a help page for the configuration area and, on systems
 * other than Windows, registers a PAM authentication provider. Before registering, it builds a
 * PamLoginProcessor, whose static setup picks a PAM service file under /etc/pam.d.
 */
package com.inet.authentication.pam;

import com.inet.authentication.AuthenticationProvider;
import com.inet.lib.core.OS;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;

/**
 * Server plugin for pam authentication.
 *
 */
@PluginInfo( id = "authentication.pam", //
             internal = "jna.jar", //
             version = "22.10.584", //
             group = "authentication", //
             icon = "com/inet/authentication/pam/structure/login_pam_48.png" )
public class PamAuthenticationServerPlugin implements ServerPlugin
{

    @Override
    public void registerHelp( HelpProviderContainer helpProviderList )
    {
        helpProviderList.add( new ConfigHelpProvider( "configuration", 9520, Permission.CONFIGURATION )
        {
            // only serverconf help
        }, "configuration" );
    }

    /**
     * Empty on purpose, because all registration happens in registerExtension.
     */
    @Override
    public void init( ServerPluginManager manager )
    {
    }

    @Override
    public void registerExtension( ServerPluginManager manager )
    {
        // is staring PAM possible?
        if( !OS.isWindows() )
        {
            // The description is unused here. The constructor passes any stored setup failure to
            // ErrorCode.throwAny before the provider on the next line is registered.
            new PamLoginProcessor( null ); // check service is available
            manager.register( AuthenticationProvider.class, new PamAuthenticationProvider() );
        }
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }

}
