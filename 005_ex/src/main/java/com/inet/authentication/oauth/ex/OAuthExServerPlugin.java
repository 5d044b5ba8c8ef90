/*
 * Plugin entry point, declared as depending on the authentication.oauth plugin, that gives the
 * plugin manager the sample server description and its configuration structure. Registration is
 * all it does, since init, reset and restart are empty.
 */
package com.inet.authentication.oauth.ex;

import com.inet.authentication.oauth2.api.OAuthServerDescription;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * Sample Authentication for OAuth.
 */
@PluginInfo(id = "authentication.oauth.ex", dependencies = "authentication.oauth", //
        group = "samples", icon = "com/inet/authentication/oauth/ex/login_oauth_48.png", version = "1.0" )
public class OAuthExServerPlugin implements ServerPlugin
{

    /**
     * Create plugin
     */
    public OAuthExServerPlugin()
    {
        // nothing to do
    }

    @Override
    public void registerExtension(ServerPluginManager spm)
    {
        // The description answers endpoint lookups during login, while the structure provider
        // exposes the settings it reads, so both must be registered for the server to be
        // configurable.
        spm.register(OAuthServerDescription.class, new OAuthExServerDescription());
        spm.register(ConfigStructureProvider.class, new OAuthExStructureProvider());
    }

    @Override
    public void init(ServerPluginManager spm)
    {
        // nothing to do
    }

    @Override
    public void reset()
    {
        // nothing to do
    }

    @Override
    public void restart()
    {
        // nothing to do
    }

}
