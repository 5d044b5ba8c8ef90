/*
 * Plugin that adds username-and-password authentication managed by the application itself. The
 * server plugin manager calls registerExtension, which registers an authentication provider and a
 * configuration structure provider. registerHelp adds two help providers. The init, restart and
 * reset lifecycle hooks do nothing.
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
 * Both dependency lists are empty strings, so this plugin names no other plugins it relies on.
 */
@PluginInfo(id = "authentication.product",
        dependencies = "",
        optionalDependencies = "",
        description = "Authentication of users with username and password managed by this applciation.",
        description_de = "Authentifizierung mit Benutzernamen und Passwörtern die von dieser Anwendung verwaltet werden.",
        group = "authentication",
        icon="com/inet/authentication/product/structure/login_product_48.png", version = "5.0")
public class ProductAuthenticationServerPlugin implements ServerPlugin {

    /**
     * Empty because all of this plugin's contributions are made in registerExtension and
     * registerHelp.
     */
    @Override
    public void init(ServerPluginManager spm) {
    }

    @Override
    public void restart() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void registerHelp(HelpProviderContainer container) {
        // Both help providers are anonymous subclasses with empty bodies, so they keep their base
        // class behaviour. This one passes Permission.CONFIGURATION, while the second passes null.
        container.add(new ConfigHelpProvider("configuration", 9500, Permission.CONFIGURATION) {
        });
        container.add(new HelpProviderImpl("userandgroupsmanager", 9230, null) {
        });

    }

    @Override
    public void registerExtension(ServerPluginManager spm) {
        // Each call makes new provider instances, so calling it twice registers two sets of
        // providers.
        spm.register(AuthenticationProvider.class, new ProductAuthenticationProvider());
        spm.register(ConfigStructureProvider.class, new ProductStructureProvider());
    }
}
