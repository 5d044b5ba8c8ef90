/*
 * Plugs password-file login into the server: when the plugin manager asks for extensions, it
 * registers one authentication provider and one configuration structure provider, while the init,
 * reset and restart hooks do no work.
 */
package com.inet.authentication.passwordfile;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.passwordfile.structure.PasswordFileAuthStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

@PluginInfo(id = "authentication.passwordfile", version = "26.10.216", group = "samples", icon = "com/inet/authentication/passwordfile/passwordfile_48.png")
public class PasswordFileAuthServerPlugin implements ServerPlugin {

	@Override
	public void init(ServerPluginManager spm) {

	}

	@Override
	public void reset() {

	}

	@Override
	public void restart() {

	}

	@Override
	public void registerExtension(ServerPluginManager spm) {
		// Both new instances are registered under their interface types, not under their own
		// classes.
		spm.register(AuthenticationProvider.class, new PasswordFileAuthProvider());
		spm.register(ConfigStructureProvider.class, new PasswordFileAuthStructureProvider());
	}
}
