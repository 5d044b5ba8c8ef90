/*
 * Plugs password-file authentication into the server by registering an authentication provider and
 * a matching configuration structure provider with the plugin manager; the init, reset and restart
 * hooks do nothing.
 */
package com.inet.authentication.passwordfile;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.passwordfile.structure.PasswordFileAuthStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * Declares the plugin id, group and icon resource for the plugin manager.
 */
@PluginInfo(id = "authentication.passwordfile", version = "25.10.217", group = "samples", icon = "com/inet/authentication/passwordfile/passwordfile_48.png")
public class PasswordFileAuthServerPlugin implements ServerPlugin {
    /**
     * @inheritDoc
     */
    @Override
    public void registerExtension(ServerPluginManager spm) {
        // Each instance is created here and handed to the manager under its extension interface;
        // this class keeps no reference to either.
        spm.register(AuthenticationProvider.class, new PasswordFileAuthProvider());
        spm.register(ConfigStructureProvider.class, new PasswordFileAuthStructureProvider());
    }

    /**
     * @inheritDoc
     */
    @Override
    public void init(ServerPluginManager spm) {
    }

    /**
     * @inheritDoc
     */
    @Override
    public void reset() {
    }

    /**
     * @inheritDoc
     */
    @Override
    public void restart() {
    }
}
