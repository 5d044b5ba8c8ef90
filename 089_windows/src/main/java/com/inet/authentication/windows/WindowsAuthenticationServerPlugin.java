/*
 * Plugin entry point that registers the Windows authentication provider and its configuration
 * structure, but only when the server runs on Windows. It also adds two help providers. init,
 * reset and restart keep no state and do nothing.
 */
package com.inet.authentication.windows;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.windows.structure.WindowsConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.lib.core.OS;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;

@PluginInfo(
        id = "authentication.windows",
        internal = "waffle-jna-jakarta.jar;jna.jar;jna-platform.jar;caffeine.jar",
        group = "authentication",
        icon = "com/inet/authentication/windows/structure/login_windows_48.png"
        )
public class WindowsAuthenticationServerPlugin implements ServerPlugin
{

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // extend help about configuration
        container.add( new ConfigHelpProvider( "configuration", 9510, Permission.CONFIGURATION )
        {
        }, "configuration" );
        // The webapi.core permission is looked up, or created if it does not exist yet, so
        // registration never depends on another plugin having defined it first.
        container.add( new ConfigHelpProvider( "webapi", 9264, Permission.valueOfExistingOrCreate( "webapi.core" ) )
        {
        }, "webapi.core" );
    }

    @Override
    public void init( ServerPluginManager manager )
    {
        // nothing to init
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // On any other operating system nothing is registered. The login type and the
        // windows.protocols setting then never appear, although the help entries above are still
        // added.
        if( OS.isWindows() )
        {
            spm.register( AuthenticationProvider.class, new WindowsAuthenticationProvider() );

            spm.register( ConfigStructureProvider.class, new WindowsConfigStructureProvider() );
        }
    }

    @Override
    public void reset()
    {
        // nothing to reset
    }

    @Override
    public void restart()
    {
        // nothing to restart
    }

}
