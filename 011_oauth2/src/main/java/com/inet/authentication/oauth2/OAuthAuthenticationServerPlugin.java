/*
 * Plugin entry point that declares OAuth2 authentication through its @PluginInfo annotation, which
 * also exports the api package and marks the plugin optional. Its lifecycle hooks do nothing. Its
 * only effect is registering one help provider and a set of extensions with the plugin manager: an
 * authentication provider, a configuration structure provider, and four server descriptions that
 * share one extension key.
 */
package com.inet.authentication.oauth2;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.oauth2.api.OAuthServerDescription;
import com.inet.authentication.oauth2.internal.AdfsServerDescription;
import com.inet.authentication.oauth2.internal.FacebookServerDescription;
import com.inet.authentication.oauth2.internal.GithubServerDescription;
import com.inet.authentication.oauth2.internal.GoogleServerDescription;
import com.inet.authentication.oauth2.structure.OAuthStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;

/**
 * {@link ServerPlugin} definition for a plugin that implements an OAuth2 based authentication provider.
 */
@PluginInfo(id = "authentication.oauth",
               description = "OAuth2/OpenID authentication provider for Facebook, GitHub, Google and Microsoft ADFS",
            description_de = "Authentifizierung von Benutzern gegen OAuth2/OpenID Provider von Facebook, GitHub, Google und Microsoft ADFS",
               version = "5.0", packages = {"com.inet.authentication.oauth2.api"},
               group = "authentication",
               flags = "optional", icon = "com/inet/authentication/oauth2/structure/login_oauth_48.png")
public class OAuthAuthenticationServerPlugin implements ServerPlugin
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        // nothing to do
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // nothing to do
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // nothing to do
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer helpProviderContainer )
    {
        // The empty anonymous subclass adds no behaviour to ConfigHelpProvider. The help entry is
        // keyed to "configuration" and tied to the configuration permission.
        helpProviderContainer.add( new ConfigHelpProvider( "configuration", 9505, Permission.CONFIGURATION )
        {
            // empty
        } );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager pluginManager )
    {
        // Each call creates a new provider instance, so calling this method twice registers two
        // providers.
        pluginManager.register( AuthenticationProvider.class, new OAuthAuthenticationProvider() );
        // Unlike the other registrations, this passes the shared static instance, so every
        // registration refers to the same structure provider object.
        pluginManager.register( ConfigStructureProvider.class, OAuthStructureProvider.instance );
        // These four registrations use the same OAuthServerDescription key, so that extension
        // point holds several entries, one per supported server type.
        pluginManager.register( OAuthServerDescription.class, new GoogleServerDescription() );
        pluginManager.register( OAuthServerDescription.class, new FacebookServerDescription() );
        pluginManager.register( OAuthServerDescription.class, new AdfsServerDescription() );
        pluginManager.register( OAuthServerDescription.class, new GithubServerDescription() );
    }

}
