/*
 * Plugin entry point that registers the OAuth authentication provider, the structure provider for
 * its configuration pages, and seven OAuth server descriptions with the plugin manager.
 * OAuthServerDescription.get builds its name-to-description map once, on first use, from whatever
 * is registered at that moment, so registerExtension must run before any lookup. The lifecycle
 * hooks init, restart and reset do nothing.
 */
package com.inet.authentication.oauth2;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.oauth2.api.OAuthServerDescription;
import com.inet.authentication.oauth2.internal.AdfsServerDescription;
import com.inet.authentication.oauth2.internal.AppleServerDescription;
import com.inet.authentication.oauth2.internal.AzureServerDescription;
import com.inet.authentication.oauth2.internal.FacebookServerDescription;
import com.inet.authentication.oauth2.internal.GithubServerDescription;
import com.inet.authentication.oauth2.internal.GoogleServerDescription;
import com.inet.authentication.oauth2.internal.OpenIdServerDescription;
import com.inet.authentication.oauth2.structure.OAuthStructureProvider;
import com.inet.classloader.I18nMessages;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;

/**
 * The oauth plugin
 */
@PluginInfo( id = "authentication.oauth", version = "26.4.216", optionalDependencies = "oauth.connection", packages = { "com.inet.authentication.oauth2.api" }, group = "authentication", flags = "optional", internal = { "jjwt-impl.jar;jjwt-api.jar" }, icon = "com/inet/authentication/oauth2/structure/login_oauth_48.png" )
public class OAuthAuthenticationServerPlugin implements ServerPlugin
{

    /**
     * The i18n message resource for the oauth plugin.
     */
    public static final I18nMessages MSG =
        /**
         * Localization for oauth plugin
         */
        new I18nMessages( "com.inet.authentication.oauth2.internal.i18n.Language", OAuthAuthenticationServerPlugin.class );

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        container.add( new ConfigHelpProvider( "configuration", 9505, Permission.CONFIGURATION ) {}, new String[0] );
        // The Web API help needs the "webapi.core" permission, which valueOfExistingOrCreate
        // creates when it does not exist yet.
        container.add( new ConfigHelpProvider( "webapi", 9263, Permission.valueOfExistingOrCreate( "webapi.core" ) ) {}, "webapi.core" );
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
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // The login cache of OAuthAuthenticationProvider is static, so it is shared with any other
        // instance of the provider.
        serverPluginManager.register( AuthenticationProvider.class, new OAuthAuthenticationProvider() );
        // This same singleton translates the login type labels in
        // OAuthAuthenticationProvider.getDisplayName.
        serverPluginManager.register( ConfigStructureProvider.class, OAuthStructureProvider.instance );

        // Apple
        serverPluginManager.register( OAuthServerDescription.class, new AppleServerDescription() );
        // Each description's name() becomes its lookup key. Collectors.toMap throws
        // IllegalStateException on duplicate keys, so every registered name must be unique.
        serverPluginManager.register( OAuthServerDescription.class, new GoogleServerDescription() );
        serverPluginManager.register( OAuthServerDescription.class, new FacebookServerDescription() );
        serverPluginManager.register( OAuthServerDescription.class, new AdfsServerDescription() );
        serverPluginManager.register( OAuthServerDescription.class, new GithubServerDescription() );
        serverPluginManager.register( OAuthServerDescription.class, new OpenIdServerDescription() );
        serverPluginManager.register( OAuthServerDescription.class, new AzureServerDescription() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
    }

}
