/*
 * Plugin entry point whose registerExtension registers the OAuth authentication provider, the
 * configuration structure provider and seven built-in server descriptions with the plugin manager;
 * registerHelp adds two help providers. OAuthServerDescription.get builds its name lookup lazily
 * from these registrations on its first call, so they must be in place before any login type is
 * resolved. init, reset and restart do nothing.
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
 * oauth.connection is an optional dependency. OAuthServerDescription.OAUTH_CONNECTION checks
 * whether it is loaded to decide whether use_oauth_conn settings apply.
 */
@SuppressWarnings("javadoc")
@PluginInfo( id = "authentication.oauth", optionalDependencies = "oauth.connection",
             version = "24.10.176", packages = {"com.inet.authentication.oauth2.api"}, group="authentication", flags = "optional",
             internal = "jjwt-impl.jar;jjwt-api.jar", icon = "com/inet/authentication/oauth2/structure/login_oauth_48.png" )
public class OAuthAuthenticationServerPlugin implements ServerPlugin
{
    public static final I18nMessages MSG = new I18nMessages("com.inet.authentication.oauth2.internal.i18n.Language",
            OAuthAuthenticationServerPlugin.class);

    @Override
    public void registerHelp( HelpProviderContainer helpProviderContainer )
    {
       helpProviderContainer.add( new ConfigHelpProvider("configuration", 9505, Permission.CONFIGURATION){}, new String[0] );
       // The web API help page is tied to the webapi.core permission, which
       // valueOfExistingOrCreate creates when no such permission exists yet.
       helpProviderContainer.add( new ConfigHelpProvider("webapi", 9263, Permission.valueOfExistingOrCreate("webapi.core") ){}, new String[]{"webapi.core"} );
    }

    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
    }

    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // Each registration makes a new provider, but its token cache is static and so is shared
        // across instances.
        serverPluginManager.register( AuthenticationProvider.class, new OAuthAuthenticationProvider() );
        serverPluginManager.register( ConfigStructureProvider.class, OAuthStructureProvider.instance );
        // Each description's name() must differ from every other, because the lookup in
        // OAuthServerDescription.get uses Collectors.toMap, which throws on duplicate keys.
        serverPluginManager.register( OAuthServerDescription.class, new AppleServerDescription() );
        serverPluginManager.register( OAuthServerDescription.class, new GoogleServerDescription() );
        serverPluginManager.register( OAuthServerDescription.class, new FacebookServerDescription() );
        serverPluginManager.register( OAuthServerDescription.class, new AdfsServerDescription() );
        serverPluginManager.register( OAuthServerDescription.class, new GithubServerDescription() );
        serverPluginManager.register( OAuthServerDescription.class, new OpenIdServerDescription() );
        serverPluginManager.register( OAuthServerDescription.class, new AzureServerDescription() );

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
