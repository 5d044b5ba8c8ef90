/*
 * Registers a password-file authentication provider and its configuration structure provider with
 * the server plugin manager; init, reset and restart hold no logic and keep no state.
 */
package com.inet.authentication.passwordfile;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.passwordfile.structure.PasswordFileAuthStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * Plugin to provide a sample for a custom authentication.
 */
@PluginInfo(id = "authentication.passwordfile", group = "samples", icon = "com/inet/authentication/passwordfile/passwordfile_48.png", version = "22.4.316")
public class PasswordFileAuthServerPlugin implements ServerPlugin{

	@Override
	public void registerExtension(ServerPluginManager spm) {
		// Each registration creates its own new instance, so the authentication provider and the
		// structure provider share no object through this plugin.
		spm.register(AuthenticationProvider.class, new PasswordFileAuthProvider());
		spm.register(ConfigStructureProvider.class, new PasswordFileAuthStructureProvider());
	}

	@Override
	public void init(ServerPluginManager spm) {

	}

	@Override
	public void reset() {

	}

	@Override
	public void restart() {

	}

}
