/*
 * Adds login-script authentication to the server. registerExtension always registers an external
 * authentication provider and a configuration structure provider. init also registers an internal
 * authentication provider when the web server plugin is missing, recovery mode is on, or servlet
 * filters exist. registerHelp adds one configuration help page, and reset and restart do nothing.
 */
package com.inet.authentication.script;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.script.structure.ExternalLoginStructureProvider;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;

import jakarta.servlet.Filter;

/**
 * Extension of the authentication interface. Authentication is performed by a login script running on an
 * external web server.
 */
@PluginInfo( //
    id = "authentication.script", //
    description = "Authentication of users with Login accounts provided by an external web server running a special login script.", //
    description_de = "Authentifizierung von Benutzern mittels Login-Skript das auf einem externen Webser ausgeführt wird.", //
    version = "5.0", //
    group = "authentication", //
    flags = "optional", //
    icon = "com/inet/authentication/script/structure/login_script_48.png" //
)
public class ScriptAuthenticationServerPlugin implements ServerPlugin
{

    @Override
    public void registerHelp( HelpProviderContainer helpContainer )
    {
        // The help entry is filed under the "configuration" key and needs the CONFIGURATION
        // permission. The anonymous subclass has an empty body and overrides nothing.
        helpContainer.add( new ConfigHelpProvider( "configuration", 9530, Permission.CONFIGURATION )
        {
        }, "configuration" );
    }

    /**
     * Nothing to clear, since the plugin keeps no fields.
     */
    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        // Any one of the four checks is enough. For example, a non-empty SERVLET_FILTER setting
        // alone adds the internal provider, even when the webserver plugin is loaded and no Filter
        // extension is registered.
        if( !serverPluginManager.isPluginLoaded( "webserver" ) || ConfigurationManager.isRecoveryMode()
            || !StringFunctions.isEmpty( ConfigKey.SERVLET_FILTER.getCurrent() ) || !serverPluginManager.get( Filter.class )
                                                                                                         .isEmpty() )
        {
            // This goes through DynamicExtensionManager, not through the serverPluginManager used
            // in registerExtension.
            DynamicExtensionManager.getInstance().register( AuthenticationProvider.class, new InternalAuthenticationProvider() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // These registrations are unconditional; the checks in init only add
        // InternalAuthenticationProvider alongside them.
        serverPluginManager.register( AuthenticationProvider.class, new ExternalAuthenticationProvider() );
        serverPluginManager.register( ConfigStructureProvider.class, new ExternalLoginStructureProvider() );
    }

}
