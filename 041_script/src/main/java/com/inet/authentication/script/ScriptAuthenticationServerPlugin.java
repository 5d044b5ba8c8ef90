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
 * The type for the external authentication plugin. It creates the {@link ExternalAuthenticationProvider} and
 * also {@link ExternalLoginStructureProvider} is created to edit the settings for the login script in the
 * configuration tool.
 * Depending on the server setup the {@link InternalAuthenticationProvider} is registered additionally.
 */
@PluginInfo( id = "authentication.script", description = "Authentication of users with Login accounts provided by an "
                                                         + "external web server running a special login script.",
                description_de = "Authentifizierung von Benutzern mittels Login-Skript das auf einem externen Webser "
                                 + "ausgeführt wird.",
                version = "20.10", group = "authentication",
                flags = "optional",
                icon = "com/inet/authentication/script/structure/login_script_48.png")
public class ScriptAuthenticationServerPlugin implements ServerPlugin
{

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        container.add( new ConfigHelpProvider( "configuration", 9530, Permission.CONFIGURATION )
        {

        }, new String[]{ "configuration" } );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager manager)
    {
        manager.register(AuthenticationProvider.class, new ExternalAuthenticationProvider());
        manager.register(ConfigStructureProvider.class, new ExternalLoginStructureProvider());
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager serverPluginManager)
    {
        if( !serverPluginManager.isPluginLoaded( "webserver" ) || ConfigurationManager.isRecoveryMode()
            || !StringFunctions.isEmpty( ConfigKey.SERVLET_FILTER.getCurrent() )
            || !serverPluginManager.get( Filter.class ).isEmpty() )
        {
            // register the InternalAuthenticationProvider as additional auth provider
            DynamicExtensionManager.getInstance().register( AuthenticationProvider.class,
                                                            new InternalAuthenticationProvider() );

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // do nothing here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // do nothing here
    }

}
