/*
 * Registers two extensions with the server plugin manager: a password-file authentication provider
 * and a configuration structure provider. The init, reset and restart hooks have empty bodies, so
 * registration is the plugin's only behaviour.
 */
package com.inet.authentication.passwordfile;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.passwordfile.structure.PasswordFileAuthStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * The {@link PluginInfo} for the Authentication Plugin
 *
 */
@PluginInfo( id = "authentication.passwordfile", version = "25.4.312", //
             group = "samples", //
             icon = "com/inet/authentication/passwordfile/passwordfile_48.png" )
public class PasswordFileAuthServerPlugin implements ServerPlugin
{

    /**
     * Each call builds new provider instances, so the two registrations never share an object with
     * earlier calls.
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Registered under the AuthenticationProvider interface so the manager can find it by that
        // type.
        spm.register( AuthenticationProvider.class, new PasswordFileAuthProvider() );
        // Registered separately under the ConfigStructureProvider type.
        spm.register( ConfigStructureProvider.class, new PasswordFileAuthStructureProvider() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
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
