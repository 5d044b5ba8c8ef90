/*
 * Registers a password-file authentication provider and its setup structure with the server's
 * plugin manager, while the lifecycle hooks stay empty.
 */
package com.inet.authentication.passwordfile;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.passwordfile.structure.PasswordFileAuthStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * Provider interface to plug the authentication provider into the server
 */
@PluginInfo(id = "authentication.passwordfile", version = "26.4.238", //
        group = "samples", //
        icon = "com/inet/authentication/passwordfile/passwordfile_48.png")
public class PasswordFileAuthServerPlugin implements ServerPlugin
{
    /**
     * Holds no state, so there is nothing to prepare here; all wiring happens in
     * registerExtension.
     */
    @Override
    public void init(ServerPluginManager spm)
    {
    }

    /**
     * Nothing is cached, so reset has nothing to clear.
     */
    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }

    @Override
    public void registerExtension(ServerPluginManager spm)
    {
        // Keyed by the AuthenticationProvider interface, so the server finds the provider through
        // that type rather than through this class.
        spm.register(AuthenticationProvider.class, new PasswordFileAuthProvider()); // NOSONAR

        // to allow the setup of the authentication provider

        spm.register(ConfigStructureProvider.class, new PasswordFileAuthStructureProvider());
    }
}
