/*
 * Registers the configuration-driven OAuth provider and a configuration-structure provider with
 * the plugin manager, using a fresh instance of each. The remaining lifecycle hooks do nothing.
 */
package com.inet.authentication.oauth.ex;

import com.inet.authentication.oauth2.api.OAuthServerDescription;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * Plugin that registers the supergit OAuth provider and its configuration.
 */
@PluginInfo( id = "authentication.oauth.ex", dependencies = "authentication.oauth", group = "samples", icon = "com/inet/authentication/oauth/ex/login_oauth_48.png", version = "23.10.422" )
public class OAuthExServerPlugin implements ServerPlugin
{

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // register the OAuth provider and extend the configuration
        spm.register( OAuthServerDescription.class, new OAuthExServerDescription() );
        spm.register( ConfigStructureProvider.class, new OAuthExStructureProvider() );
    }

    /**
     * init, reset and restart have empty bodies, so the plugin keeps no state that needs setting
     * up or clearing.
     */
    @Override
    public void init( ServerPluginManager spm )
    {
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }
}
