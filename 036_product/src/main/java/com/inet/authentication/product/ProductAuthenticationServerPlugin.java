/*
 * Registers the product authentication provider and its configuration structure provider with the
 * plugin manager, and adds help for the configuration pages. The lifecycle methods init, reset and
 * restart do no work because the plugin keeps no state of its own.
 */
package com.inet.authentication.product;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.product.structure.ProductConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;

/**
 * The plugin declares no required or optional dependencies and places itself in the
 * "authentication" group.
 */
@PluginInfo(id = "authentication.product", dependencies = "", optionalDependencies = "", //
        description = "Authentication of users with username and password managed by this applciation.", //
        description_de = "Authentifizierung mit Benutzernamen und Passwörtern die von dieser Anwendung verwaltet werden.", //
        group = "authentication", icon = "com/inet/authentication/product/structure/login_product_48.png", //
        version = "4.1"//
)
public class ProductAuthenticationServerPlugin implements ServerPlugin
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager manager )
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

    @Override
    public void registerExtension( ServerPluginManager pluginManager )
    {
        // One provider instance of each kind is created per registerExtension call and handed to
        // the manager under its interface type.
        pluginManager.register( AuthenticationProvider.class, new ProductAuthenticationProvider() );
        pluginManager.register( ConfigStructureProvider.class, new ProductConfigStructureProvider() );
    }

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // The empty anonymous subclass adds no pages, so help comes from the base
        // ConfigHelpProvider for "configuration" and is limited to users holding the configuration
        // permission.
        container.add( new ConfigHelpProvider( "configuration", 9500,
                                               Permission.CONFIGURATION )
        {/*no special pages*/
        } );
    }

}
