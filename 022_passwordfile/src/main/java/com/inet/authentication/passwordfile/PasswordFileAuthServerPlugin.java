/*
 * Registers a password-file authentication provider and a matching configuration structure
 * provider with the server plugin manager, while the init, reset and restart hooks do nothing.
 */
package com.inet.authentication.passwordfile;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.passwordfile.structure.PasswordFileAuthStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * Plugin for authentication
 */
@PluginInfo(id = "authentication.passwordfile",
    version = "25.4.260",
    group = "samples",
    icon = "com/inet/authentication/passwordfile/passwordfile_48.png"
)
public class PasswordFileAuthServerPlugin implements ServerPlugin {

    /**
     * Each call builds new instances of both providers, so nothing is shared between
     * registrations.
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Registering under the interface type, not the concrete class, lets the server find this
        // provider among other authentication providers.
        spm.register( AuthenticationProvider.class, new PasswordFileAuthProvider() );
        spm.register( ConfigStructureProvider.class, new PasswordFileAuthStructureProvider() );
    }

    @Override
    public void init( ServerPluginManager spm )
    {
        // an initialization is not necessary
    }

    @Override
    public void reset()
    {
        // a reset is not necessary
    }

    @Override
    public void restart()
    {
        // a restart is not necessary
    }

}
