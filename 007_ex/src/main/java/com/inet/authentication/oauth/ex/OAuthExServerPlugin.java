/*
 * Plugin entry point whose registerExtension hands two new objects to the plugin manager: an OAuth
 * server description and a config structure provider. The other lifecycle methods are empty, and
 * the PluginInfo annotation declares a dependency on the authentication.oauth plugin.
 */
package com.inet.authentication.oauth.ex;

import com.inet.authentication.oauth2.api.OAuthServerDescription;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * Registers extensions to the {@link ServerPluginManager}.
 */
@PluginInfo(id = "authentication.oauth.ex", version = "26.4.216", dependencies = "authentication.oauth", group = "samples", icon = "com/inet/authentication/oauth/ex/login_oauth_48.png")
public class OAuthExServerPlugin implements ServerPlugin {

    /**
     * Register {@link OAuthServerDescription} to new {@link OAuthExServerDescription}.
     */
    public void registerExtension( ServerPluginManager spm ) {
        // Registered under the OAuthServerDescription type, not its own class.
        spm.register( OAuthServerDescription.class, new OAuthExServerDescription() );
        spm.register( ConfigStructureProvider.class, new OAuthExStructureProvider()); // simple config page
    }

    /**
     * Does nothing here, because all registration happens in registerExtension.
     */
    @Override
    public void init( ServerPluginManager pluginManager ) {
    }

    @Override
    public void reset() {

    }

    @Override
    public void restart() {

    }

}
