/*
 * Registers a password-file based authentication service with the server plugin manager, adding
 * one authentication provider and one configuration structure provider when extensions are
 * registered, while init, reset and restart do nothing.
 */
package com.inet.authentication.passwordfile;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.passwordfile.structure.PasswordFileAuthStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * Server plugin with a password file based authentication service
 */
@PluginInfo(id = "authentication.passwordfile", version = "25.10.587", group = "samples", //
        icon = "com/inet/authentication/passwordfile/passwordfile_48.png")
public class PasswordFileAuthServerPlugin implements ServerPlugin {

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager spm) {
        // A fresh PasswordFileAuthProvider instance is registered under the AuthenticationProvider
        // extension type, so the manager can offer it as an authentication method.
        spm.register(AuthenticationProvider.class, new PasswordFileAuthProvider());
        // The matching PasswordFileAuthStructureProvider goes under ConfigStructureProvider in the
        // same call, so both registrations happen together.
        spm.register(ConfigStructureProvider.class, new PasswordFileAuthStructureProvider());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager spm) {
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
