/*
 * Registers an authentication provider and a configuration structure provider with the server
 * plugin manager. Apart from this registration, the lifecycle hooks do no work and keep no state.
 */
package com.inet.authentication.passwordfile;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.passwordfile.structure.PasswordFileAuthStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * Plugin that adds the PasswordFileAuthProvider that allows to use password files for authentication.
 */
@PluginInfo(id = "authentication.passwordfile", version = "25.4.199", group = "samples", icon = "com/inet/authentication/passwordfile/passwordfile_48.png")
public class PasswordFileAuthServerPlugin implements ServerPlugin {

    @Override
    public void registerExtension(ServerPluginManager serverPluginManager) {
        // Each instance is registered under its extension interface type, so the manager can find
        // it by that type; one new instance of each is created per call.
        serverPluginManager.register(AuthenticationProvider.class, new PasswordFileAuthProvider());
        serverPluginManager.register(ConfigStructureProvider.class, new PasswordFileAuthStructureProvider());
    }

    /**
     * Init, reset and restart are left empty.
     */
    @Override
    public void init(ServerPluginManager serverPluginManager) { // nothing to do
    }

    @Override
    public void reset() { // nothing to do
    }

    @Override
    public void restart() { // nothing to do
    }

}
