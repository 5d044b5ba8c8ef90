/*
 * Registers the script-based login providers. The external provider and its configuration
 * structure provider are registered on every extension pass. The internal provider is added in
 * init only when at least one of these holds: the web server plugin is missing, the server is in
 * recovery mode, a servlet filter is configured, or a Filter extension is statically registered.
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
 * Active the login with external scripts
 *
 */
@PluginInfo(id = "authentication.script", group = "authentication", flags = "optional", icon = "com/inet/authentication/script/structure/login_script_48.png")
public class ScriptAuthenticationServerPlugin implements ServerPlugin {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void registerHelp(HelpProviderContainer container) {
		// Adds the configuration help topic, which is limited to users with the CONFIGURATION
		// permission.
		container.add(new ConfigHelpProvider("configuration", 9530, Permission.CONFIGURATION) {
		}, "configuration");
	}

	@Override
	public void registerExtension(ServerPluginManager serverPluginManager) {
		serverPluginManager.register(AuthenticationProvider.class, new ExternalAuthenticationProvider());
		serverPluginManager.register(ConfigStructureProvider.class, new ExternalLoginStructureProvider());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(ServerPluginManager serverPluginManager) {
		// Any one of the four conditions is enough to register InternalAuthenticationProvider; if
		// none holds, only the external provider is available.
		if (!serverPluginManager.isPluginLoaded("webserver") || ConfigurationManager.isRecoveryMode()
				|| !StringFunctions.isEmpty(ConfigKey.SERVLET_FILTER.getCurrent())
				|| !DynamicExtensionManager.getInstance().getStaticRegistered(Filter.class).isEmpty()) {
			DynamicExtensionManager.getInstance().register(AuthenticationProvider.class, new InternalAuthenticationProvider());
		}
	}

	/**
	 * reset and restart do nothing, because all registration takes place in registerExtension and
	 * init.
	 */
	@Override
	public void reset() {

	}

	@Override
	public void restart() {

	}

}
