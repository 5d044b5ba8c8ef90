/*
 * This is the plugin entry point for the "product" login. It keeps no state, and its init, reset
 * and restart steps do nothing. registerHelp adds two help providers: one for configuration and
 * one for user and group management. registerExtension registers the login provider and a separate
 * configuration structure provider, which describes the three settings that the login provider's
 * applySettings accepts.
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
 * The ProductAuthentication plugin.
 */
@PluginInfo(//
    id = "authentication.product", //
    dependencies = "", //
    optionalDependencies = "", //
    description = "Authentication of users with username and password managed by this applciation.", //
    description_de = "Authentifizierung mit Benutzernamen und Passw\u00f6rtern die von dieser Anwendung verwaltet werden.", //
    group = "authentication", //
    icon = "com/inet/authentication/product/structure/login_product_48.png",
    version = "20.10"
)
public class ProductAuthenticationServerPlugin implements ServerPlugin
{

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
    public void registerHelp( HelpProviderContainer container )
    {
        // The empty anonymous subclass is registered with the key "configuration", the number 9500
        // and the CONFIGURATION permission. An empty String array is passed as the second
        // argument.
        container.add( new ConfigHelpProvider( "configuration", 9500, Permission.CONFIGURATION )
        {
        }, new String[0] );
        // The permission is obtained by name through valueOfExistingOrCreate rather than taken
        // from a constant of Permission.
        container.add( new HelpProviderImpl( "userandgroupsmanager", 9230,
                                                new Permission[] { Permission.valueOfExistingOrCreate( "userManager" ) } )
        {
        }, new String[0] );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // The login provider and the provider of its configuration properties are registered as
        // separate instances.
        serverPluginManager.register( AuthenticationProvider.class, new ProductAuthenticationProvider() );
        // This structure provider lists userCanRegister, minimumPasswordLength and
        // minimumPasswordStrength, the same keys that ProductAuthenticationProvider.applySettings
        // lets through.
        serverPluginManager.register( ConfigStructureProvider.class,
                                      new ProductStructureProvider() );
    }
}
