/*
 * Plugs a password-file login method into the server by registering an authentication provider and
 * a matching configuration structure provider with the plugin manager; the lifecycle hooks do
 * nothing.
 */
package com.inet.authentication.passwordfile;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.passwordfile.structure.PasswordFileAuthStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

@PluginInfo( id = "authentication.passwordfile", //
        version = "25.10.259", //
        icon = "com/inet/authentication/passwordfile/passwordfile_48.png", //
        group = "samples")
public class PasswordFileAuthServerPlugin implements ServerPlugin
{
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Each registerExtension call creates a new provider instance and registers it under the
        // AuthenticationProvider extension point.
        spm.register( AuthenticationProvider.class, new PasswordFileAuthProvider() );
        spm.register( ConfigStructureProvider.class, new PasswordFileAuthStructureProvider() );
    }

    /**
     * No setup is needed here, because both providers are already created in registerExtension.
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
