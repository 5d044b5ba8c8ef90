package com.inet.authentication.passwordfile;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.passwordfile.structure.PasswordFileAuthStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * Server plugin to authenticate users with a specified file.
 */
@SuppressWarnings("javadoc")
@PluginInfo(id = "authentication.passwordfile", version = "26.10.199", group="samples", icon = "com/inet/authentication/passwordfile/passwordfile_48.png")
public class PasswordFileAuthServerPlugin implements ServerPlugin
{

    /**
     * The plugin keeps no fields, so init, reset and restart have no state to set up or clear.
     */
    @Override
    public void init(ServerPluginManager spm)
    {
        // do nothing
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Each registerExtension call creates new provider instances, and the plugin keeps no
        // reference to them.
        spm.register( AuthenticationProvider.class, new PasswordFileAuthProvider() );
        spm.register( ConfigStructureProvider.class, new PasswordFileAuthStructureProvider() );
    }

    @Override
    public void reset()
    {
        // nothing to do for this plugin
    }

    @Override
    public void restart()
    {
        // nothing to restart for this plugin
    }

}
