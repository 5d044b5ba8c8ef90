/*
 * Registers a password-file authentication provider and its configuration structure provider with
 * the server plugin manager, while the init, reset and restart hooks do nothing.
 */
package com.inet.authentication.passwordfile;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.passwordfile.structure.PasswordFileAuthStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * Plugin class
 */
@PluginInfo(id = "authentication.passwordfile", version = "25.10.197", group = "samples",
        icon = "com/inet/authentication/passwordfile/passwordfile_48.png")
public class PasswordFileAuthServerPlugin implements ServerPlugin {

    @Override
    public void registerExtension(ServerPluginManager spm) {
        // Each extension is registered under the interface type the server looks it up by.
        spm.register(AuthenticationProvider.class, new PasswordFileAuthProvider());
        spm.register(ConfigStructureProvider.class, new PasswordFileAuthStructureProvider());
    }

    @Override
    public void init(ServerPluginManager spm) {

    }

    @Override
    public void reset() {

    }

    /**
     * Left empty because this class holds no fields to rebuild.
     */
    @Override
    public void restart() {

    }
}
