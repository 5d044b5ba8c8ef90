/*
 * Registers PAM-based authentication with the server plugin manager on non-Windows systems, and
 * adds a configuration help entry on every system. The plugin keeps no state, so its init, reset
 * and restart hooks do nothing.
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
 * The basic server plugin implementation
 */
@PluginInfo(id = "authentication.pam", //
        description = "Authentication of users with login accounts on Linux / MacOS operating systems using the build-in PAM provider.", //
        description_de = "Authentifizierung von Benutzern anhand der PAM-Benutzerdatenbank auf einem Linux / MacOS Betriebssystems.", //
        internal="jna.jar", //
        version = "5.0", //
        group = "authentication", //
        icon = "com/inet/authentication/pam/structure/login_pam_48.png")
public class PamAuthenticationServerPlugin implements ServerPlugin {

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // An empty anonymous subclass of the help provider, constructed with the configuration
        // permission.
        container.add( new ConfigHelpProvider( "configuration", 9520, Permission.CONFIGURATION )
        {
        }, "configuration" );
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // On Windows nothing is registered, so no PAM login is offered there.
        if( !OS.isWindows() )
        {
            // The instance is discarded, so this runs only for the constructor's effects, and does
            // so before the provider is registered.
            new PamLoginProcessor( null );
            spm.register( AuthenticationProvider.class, new PamAuthenticationProvider() );
        }
    }

    /**
     * Empty because all registration happens in registerExtension.
     */
    @Override
    public void init( ServerPluginManager spm )
    {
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
