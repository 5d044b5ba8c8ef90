/*
 * Registers the server-side parts of token login. registerExtension adds the bearer and HMAC
 * authentication providers, the bearer token service, the users-and-groups field definitions and a
 * token-generation service method. It also adds the client script, style and HTML bundled into the
 * remote GUI, plus theme stylesheets when the theme plugin is present. registerHelp adds two help
 * entries, each shown under its own permission. The message bundles and the token permission are
 * created when the class is initialised, before either method runs. init, reset and restart do
 * nothing, so all wiring happens during registration.
 */
package com.inet.authentication.token;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.token.api.BearerTokenService;
import com.inet.authentication.token.server.BearerTokenServiceImpl;
import com.inet.authentication.token.server.bearer.BearerAuthenticationProvider;
import com.inet.authentication.token.server.handler.GenerateTokenServiceMethod;
import com.inet.authentication.token.server.hmac.HmacAuthenticationProvider;
import com.inet.authentication.token.usersandgroups.TokenFieldDefinition;
import com.inet.authentication.token.usersandgroups.TokenFieldPanelDefinition;
import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.theme.server.ThemeResource;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;

/**
 * The Main class of the Plugin
 */
@PluginInfo( id = "authentication.token", version = "26.10.216", //
        icon = "com/inet/authentication/token/structure/login_token_48.png", //
        group = "authentication;webapi;integration", //
        dependencies = "usersandgroupsmanager;remotegui", optionalDependencies = "theme;webapi.core", //
        packages = "com.inet.authentication.token.api")
public class TokenAuthenticationServerPlugin implements ServerPlugin
{

    /**
     * Server-side texts, public so other classes can use them; TokenManager looks up each token
     * provider's label here under the provider name followed by ".token".
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.authentication.token.structure.i18n.ConfigStructure",
                                                             TokenAuthenticationServerPlugin.class );

    /**
     * Texts for the browser script; they are appended to the combined JavaScript bundle below, so
     * the client receives them together with its code.
     */
    private static final I18nMessages clientMessages =
                                                     new I18nMessages( "com.inet.authentication.token.client.i18n.Language",
                                                                       TokenAuthenticationServerPlugin.class );

    /**
     * Permission to enable token authentication for user accounts.
     */
    public static final Permission TOKEN_AUTHENTICATION_PERMISSION = SystemPermissionManager.add( "authentication.token",
                                                                                                 "administration", null,
                                                                                                 7800, true,
                                                                                                 TokenAuthenticationServerPlugin.class );

    /**
     * The default constructor
     */
    public TokenAuthenticationServerPlugin()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer helpProviderContainer )
    {
        // The users-and-groups help entry is tied to the token permission, so it is offered only
        // where that permission applies.
        helpProviderContainer.add( new HelpProviderImpl( "usersandgroups", 9541, TOKEN_AUTHENTICATION_PERMISSION )
        {
        } );
        // The configuration help entry uses the general configuration permission instead of the
        // token permission.
        helpProviderContainer.add( new HelpProviderImpl( "configuration", 9542, Permission.CONFIGURATION )
        {
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // Both providers go to the same extension point; TokenManager.getTokenAuthenticationKeys
        // later keeps only entries that implement TokenAuthenticationProvider and match a known
        // authentication description.
        serverPluginManager.register( AuthenticationProvider.class, new BearerAuthenticationProvider() );
        serverPluginManager.register( AuthenticationProvider.class, new HmacAuthenticationProvider() );
        // The service builds its own BearerAuthenticationProvider instance, separate from the one registered as an
        // AuthenticationProvider above.
        serverPluginManager.register( BearerTokenService.class, new BearerTokenServiceImpl() );
        // Adds the token panel to the users-and-groups editor; the field registered on the next
        // line supplies the token data shown in it.
        serverPluginManager.register( FieldPanelDefinition.class, new TokenFieldPanelDefinition() );
        serverPluginManager.register( FieldDefinition.class, new TokenFieldDefinition() );

        // The script bundle is served as JavaScript with UTF-8 and contributed to the remote GUI's
        // "remotegui.lib.js".
        FileCombiner.CombinedFile combinedFile =
                                               new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
        combinedFile.add( getClass(), "client/js/tokenauthentication.js" );
        // Puts the client messages into the same file as the script, so the texts arrive in the
        // same download.
        combinedFile.addMessages( clientMessages );
        serverPluginManager.register( CombinedFileDescription.class,
                                      new CombinedFileDescription( "remotegui", 500, "remotegui.lib.js", combinedFile ) );

        // The variable is reassigned to a new CombinedFile, so the CSS never mixes with the script
        // bundle registered above.
        combinedFile = new FileCombiner.CombinedFile( "text/css; charset=utf-8" );
        combinedFile.add( getClass(), "client/css/tokenauthentication.css" );
        serverPluginManager.register( CombinedFileDescription.class,
                                      new CombinedFileDescription( "remotegui", 500, "defaulttheme.css", combinedFile ) );

        // A third bundle carries the HTML fragment, published under the users-and-groups path of
        // the remote GUI.
        combinedFile = new FileCombiner.CombinedFile( "text/html; charset=utf-8" );
        combinedFile.add( getClass(), "client/tokenauthentication.html" );
        serverPluginManager.register( CombinedFileDescription.class,
                                      new CombinedFileDescription( "remotegui", 500,
                                                                   "usersandgroups/tokenauthentication.html", combinedFile ) );

        // Exposes token generation to the remote GUI client as a service method.
        serverPluginManager.register( ServiceMethod.class, new GenerateTokenServiceMethod() );

        // theme is only an optional dependency in the plugin info, so its LESS resources are
        // registered just when that plugin is loaded; without it only the plain CSS bundle
        // applies.
        if( serverPluginManager.isPluginLoaded( "theme" ) )
        {
            serverPluginManager.register( ThemeResource.class,
                                          new ThemeResource( "remotegui",
                                                             getClass().getResource( "client/css/tokenauthentication.less" ) ) );
            // The sprite stylesheet is registered as a separate theme resource next to the main
            // one.
            serverPluginManager.register( ThemeResource.class,
                                          new ThemeResource( "remotegui",
                                                             getClass().getResource( "client/css/tokenauthentication_sprites.less" ) ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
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

}
