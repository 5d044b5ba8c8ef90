/*
 * Registers the password file plugin with the server: registerExtension adds one authentication
 * provider and one configuration structure provider to the plugin manager. The init, reset and
 * restart lifecycle hooks do nothing.
 */
package com.inet.authentication.passwordfile;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.passwordfile.structure.PasswordFileAuthStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * The server plugin
 */
@PluginInfo( id = "authentication.passwordfile", group = "samples", icon = "com/inet/authentication/passwordfile/passwordfile_48.png",
        version = "21.10.805" )
public class PasswordFileAuthServerPlugin implements ServerPlugin
{
    public PasswordFileAuthServerPlugin()
    {
        super();
    }

    /**
     * Register the extension
     * 
     * @param spm the ServerPluginManager
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // A fresh provider is built here, so its shared PasswordFile lives as long as this
        // registered instance.
        spm.register( AuthenticationProvider.class, new PasswordFileAuthProvider() );
        spm.register( ConfigStructureProvider.class, new PasswordFileAuthStructureProvider() );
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
