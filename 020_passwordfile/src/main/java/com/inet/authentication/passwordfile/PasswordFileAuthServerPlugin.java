/*
 * Adds a password-file authentication to the server by registering two new objects with the plugin
 * manager, one for logging in and one describing its settings; the other lifecycle hooks hold no
 * state and do nothing.
 */
package com.inet.authentication.passwordfile;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.passwordfile.structure.PasswordFileAuthStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * This server plugin provides the password file authentication and its configuration structure.
 */
@PluginInfo(
    id = "authentication.passwordfile",
    group = "samples",
    icon = "com/inet/authentication/passwordfile/passwordfile_48.png",
    version = "24.4.239"
)
public class PasswordFileAuthServerPlugin implements ServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        // Registered as an AuthenticationProvider so the server can offer this login method.
        spm.register( AuthenticationProvider.class, new PasswordFileAuthProvider() );
        // Supplies the configuration structure for this authentication's settings.
        spm.register( ConfigStructureProvider.class, new PasswordFileAuthStructureProvider() );
    }

    @Override
    public void init( ServerPluginManager spm ) {
        // nothing to do
    }

    /**
     * The plugin keeps no fields, so reset and restart have nothing to clear.
     */
    @Override
    public void reset() {
        // nothing to do
    }

    @Override
    public void restart() {
        // nothing to do
    }
}
