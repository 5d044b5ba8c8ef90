/*
 * Registers the plugin's configuration help page and, on any system other than Windows, a
 * PAM-based AuthenticationProvider with the server plugin manager; the init, reset and restart
 * hooks do nothing.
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
 * PAM authentication provider
 */
@PluginInfo(id = "authentication.pam",
            description = "Authentication of users with login accounts on Linux / MacOS operating systems using the build-in PAM provider.",
            description_de = "Authentifizierung von Benutzern anhand der PAM-Benutzerdatenbank auf einem Linux / MacOS Betriebssystems.",
            internal = "jna.jar",
            version = "5.2",
            group = "authentication",
            icon = "com/inet/authentication/pam/structure/login_pam_48.png")
public class PamAuthenticationServerPlugin implements ServerPlugin
{

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // Adds a help provider under the key "configuration", created as an empty anonymous
        // subclass of ConfigHelpProvider and tied to Permission.CONFIGURATION.
        container.add( new ConfigHelpProvider( "configuration", 9520, Permission.CONFIGURATION )
        {
        }, "configuration" );
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // On Windows the plugin registers no authentication provider at all.
        if( !OS.isWindows() )
        {
            // The instance is discarded, so only its constructor's effects matter here.
            new PamLoginProcessor( null );
            // Add barely the AuthenticationProvider here.
            spm.register( AuthenticationProvider.class, new PamAuthenticationProvider() );
        }
    }

    /**
     * No setup happens here; all registration is done in registerExtension.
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
