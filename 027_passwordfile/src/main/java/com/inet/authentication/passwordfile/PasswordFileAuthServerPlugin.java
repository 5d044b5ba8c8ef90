/*
 * Registers this plugin's two extensions with the server plugin manager: an authentication
 * provider and a configuration structure provider. All setup happens in registerExtension, because
 * the init, reset and restart hooks have empty bodies.
 */
package com.inet.authentication.passwordfile;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.passwordfile.structure.PasswordFileAuthStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * The main class of the password file authenticator
 */
@PluginInfo(
        id = "authentication.passwordfile",
        group = "samples",
        version= "23.10.422",
        icon = "com/inet/authentication/passwordfile/passwordfile_48.png"
)
public class PasswordFileAuthServerPlugin implements ServerPlugin {

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager spm ) {
        // The provider is registered under the AuthenticationProvider interface, which is the type
        // the manager lists it by.
        spm.register(AuthenticationProvider.class, new PasswordFileAuthProvider());
        // Each call to registerExtension creates fresh instances of both providers rather than
        // reusing earlier ones.
        spm.register(ConfigStructureProvider.class, new PasswordFileAuthStructureProvider());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager serverPluginManager) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
    }

}
