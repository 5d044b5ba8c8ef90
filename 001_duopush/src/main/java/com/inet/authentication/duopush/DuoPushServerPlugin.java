/*
 * Plugs Duo Push two-factor login into the server by registering extensions with the plugin
 * manager when it calls registerExtension. That method registers the two-factor provider, its
 * configuration structure and two client service methods. It then adds a JavaScript bundle and a
 * stylesheet to the remote GUI and, only when the theme plugin is loaded, a sprite resource. init,
 * reset and restart keep no state, so every piece of behaviour comes from what is registered.
 */
package com.inet.authentication.duopush;

import com.inet.authentication.duopush.client.handler.DuoPushPollHandler;
import com.inet.authentication.duopush.client.handler.DuoPushInitHandler;
import com.inet.authentication.duopush.structure.DuoPushConfigProvider;
import com.inet.authentication.twofactor.api.TwoFactorProvider;
import com.inet.classloader.I18nMessages;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.permissions.Permission;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.theme.server.ThemeResource;

import java.net.URL;

/**
 * Server plugin entry point for the Duo Push two-factor authentication module.
 *
 * This plugin registers the Duo Push {@link TwoFactorProvider} implementation so that users can
 * authenticate using the Duo Mobile app via push notifications. It also provides help content for
 * the configuration and user management sections of the server GUI.
 *
 */
@PluginInfo(  id = "authentication.duopush", //
            version = "26.4.321", //
            group = "authentication", //
            dependencies = "authentication.twofactor;remotegui", //
            optionalDependencies = "theme", //
            icon = "com/inet/authentication/duopush/structure/duopush_48.png")
public class DuoPushServerPlugin implements ServerPlugin
{

    /**
     * i18n message provider for the Duo Push configuration structure.
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.authentication.duopush.structure.i18n.ConfigStructure", DuoPushServerPlugin.class );

    @Override
    public void init( ServerPluginManager serverPluginManager )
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

    /**
     * Adds two help providers: one for the user and group manager section, open without a
     * permission, and one for configuration that requires Permission.CONFIGURATION.
     */
    @Override
    public void registerHelp( HelpProviderContainer helpProviderAccessor )
    {
        helpProviderAccessor.add( new HelpProviderImpl( "usersandgroups", 9224, (Permission)null )
        {
        }, "usersandgroupsmanager" );
        helpProviderAccessor.add( new ConfigHelpProvider( "configuration", 9227, Permission.CONFIGURATION )
        {
        }, "configuration" );
    }

    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // The provider only offers Duo Push to a user when the integration key, secret key and API
        // host are all configured, since available() checks all three.
        serverPluginManager.register( TwoFactorProvider.class, new DuoPushTwoFactorProvider() );
        serverPluginManager.register( ConfigStructureProvider.class, new DuoPushConfigProvider() );

        // Both handlers are registered under ServiceMethod, so the client can call them as remote
        // GUI service methods.
        serverPluginManager.register( ServiceMethod.class, new DuoPushInitHandler() );
        serverPluginManager.register( ServiceMethod.class, new DuoPushPollHandler() );

        // Starts from an empty URL array; the script is added by class and resource path on the
        // next line.
        FileCombiner.CombinedFile lib = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        lib.add( getClass(), "/com/inet/authentication/duopush/client/js/duopush-controller.js" );
        serverPluginManager.register( CombinedFileDescription.class,
                                      new CombinedFileDescription( "remotegui", 205, "remotegui.lib.js", lib ) );
        // Attaches the client language resources to the same script bundle object that was passed
        // to the description above.
        lib.addMessages( new I18nMessages( "com.inet.authentication.duopush.client.i18n.LanguageResources", DuoPushServerPlugin.class ) );

        FileCombiner.CombinedFile css = new FileCombiner.CombinedFile( "text/css; charset=utf-8", new URL[0] );
        // Unlike the script path, this path has no leading slash.
        css.add( getClass(), "client/css/duopush.css" );
        serverPluginManager.register( CombinedFileDescription.class,
                                      new CombinedFileDescription( "remotegui", 100, "defaulttheme.css", css ) );

        // theme is only an optional dependency, so the ThemeResource class is touched only inside
        // this callback.
        serverPluginManager.runIfPluginLoaded( "theme", new Executable()
        {
            @Override
            public void execute()
            {
                // getClass() here is the anonymous Executable, which is in this plugin's package,
                // so the relative path resolves to
                // com/inet/authentication/duopush/client/css/duopush-sprites.less.
                serverPluginManager.register( ThemeResource.class,
                                              new ThemeResource( "remotegui", getClass().getResource( "client/css/duopush-sprites.less" ) ) );
            }
        } );

    }
}
