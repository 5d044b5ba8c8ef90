/*
 * Plugin that exposes username-and-password authentication for accounts managed by the
 * application. When the plugin manager calls it, it registers a fresh authentication provider and
 * a configuration structure provider as extensions. It also adds help entries for the
 * configuration and user manager areas. It keeps no state, so its lifecycle hooks do nothing.
 */
package com.inet.authentication.product;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.product.structure.ProductStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * {@link ServerPlugin} for the {@link ProductAuthenticationProvider}.
 */
@PluginInfo(
    id = "authentication.product", //
    dependencies = "", //
    optionalDependencies = "", //
    description = "Authentication of users with username and password managed by this applciation.", //
    description_de = "Authentifizierung mit Benutzernamen und Passwörtern die von dieser Anwendung verwaltet werden.", //
    group = "authentication", //
    icon = "com/inet/authentication/product/structure/login_product_48.png", //
    version = "5.2"
)
public class ProductAuthenticationServerPlugin implements ServerPlugin
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // The anonymous subclass has an empty body, so it behaves like ConfigHelpProvider and is
        // shown only to holders of the configuration permission.
        container.add(new ConfigHelpProvider( "configuration", 9500, Permission.CONFIGURATION )
        {

        });
        // The permission is resolved through valueOfExistingOrCreate with the name "userManager".
        container.add(new HelpProviderImpl( "userandgroupsmanager", 9230, Permission.valueOfExistingOrCreate( "userManager" ) )
        {

        });
    }

    /**
     * The plugin keeps no fields, so init, reset and restart have nothing to set up or clear.
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        // unused
    }

    @Override
    public void reset()
    {
        // unused
    }

    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // Each call creates new provider instances, registered under their interface types so the
        // manager can look them up by role.
        serverPluginManager.register( AuthenticationProvider.class, new ProductAuthenticationProvider() );
        serverPluginManager.register( ConfigStructureProvider.class, new ProductStructureProvider() );
    }

    @Override
    public void restart()
    {
        // unused
    }

}
