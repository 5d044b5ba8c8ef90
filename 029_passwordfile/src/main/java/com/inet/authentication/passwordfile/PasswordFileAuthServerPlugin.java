/*
 * Adds password-file authentication to the server: registerExtension gives the plugin manager an
 * authentication provider and a configuration structure provider, while init, reset and restart do
 * nothing, so the plugin keeps no state of its own.
 */
package com.inet.authentication.passwordfile;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.passwordfile.structure.PasswordFileAuthStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * The annotation's id, version and group describe the plugin, and the icon is given as a classpath
 * resource path.
 */
@PluginInfo(id = "authentication.passwordfile", version = "25.10.219", group = "samples", icon = "com/inet/authentication/passwordfile/passwordfile_48.png")
public class PasswordFileAuthServerPlugin implements ServerPlugin
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // register the password file authentication provider
        spm.register(AuthenticationProvider.class, new PasswordFileAuthProvider());
        // Each extension is registered under its interface type, with a new instance created on
        // every registerExtension call.
        spm.register(ConfigStructureProvider.class, new PasswordFileAuthStructureProvider());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
    }

}
