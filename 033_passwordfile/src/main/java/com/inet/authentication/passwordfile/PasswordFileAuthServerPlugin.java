package com.inet.authentication.passwordfile;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.passwordfile.structure.PasswordFileAuthStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * Main plugin class
 */
@PluginInfo(id = "authentication.passwordfile", version = "26.4.216", group = "samples", //
                    icon = "com/inet/authentication/passwordfile/passwordfile_48.png")
public class PasswordFileAuthServerPlugin implements ServerPlugin
{

    /**
     * Default constructor
     */
    public PasswordFileAuthServerPlugin()
    {
    }

    /**
     * Both extensions are registered as new instances created here. The plugin class itself keeps
     * no fields, which is why init, reset and restart below have nothing to set up or clear.
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Here we register the extensions by using ServerPluginManager.register(t,p)
        spm.register( AuthenticationProvider.class, new PasswordFileAuthProvider() );
        // define the structure for the config UI
        spm.register( ConfigStructureProvider.class, new PasswordFileAuthStructureProvider() );
    }

    @Override
    public void init( ServerPluginManager spm )
    {
        // nothing to initialize
    }

    @Override
    public void reset()
    {
        // nothing to reset
    }

    @Override
    public void restart()
    {
        // nothing to restart
    }
}
