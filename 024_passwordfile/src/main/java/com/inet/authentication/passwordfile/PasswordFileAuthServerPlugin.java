/*
 * Registers a password-file authentication provider and its configuration structure provider with
 * the server plugin manager; the init, reset and restart hooks are empty.
 */
package com.inet.authentication.passwordfile;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.passwordfile.structure.PasswordFileAuthStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

@SuppressWarnings("javadoc")
@PluginInfo(id = "authentication.passwordfile", version = "26.4.269", icon = "com/inet/authentication/passwordfile/passwordfile_48.png", group = "samples")
public class PasswordFileAuthServerPlugin implements ServerPlugin {

    @Override
    public void registerExtension(ServerPluginManager spm) {
        // Each provider is registered under its extension interface, with a new instance created
        // here; this class keeps no reference to either.
        spm.register(AuthenticationProvider.class, new PasswordFileAuthProvider());
        spm.register(ConfigStructureProvider.class, new PasswordFileAuthStructureProvider());
    }

    /**
     * Empty because registerExtension does all the registration and the plugin has no fields to
     * prepare, clear or reload.
     */
    @Override
    public void init(ServerPluginManager spm) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }
}
