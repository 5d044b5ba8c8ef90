/*
 * Plugin entry point that hooks the UrlCookie class into the server as a servlet Filter extension,
 * with no work at the other lifecycle points.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * Authenticates a user using a simple cookie.
 */
@PluginInfo(id = "urlcookie", version="25.10.198", group= "samples", icon="com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin {

	@Override
	public void registerExtension(ServerPluginManager serverPluginManager) {
		// One UrlCookie instance is created here and registered as the Filter.
		serverPluginManager.register(Filter.class, new UrlCookie());
	}

	/**
	 * The plugin keeps no state, so init, reset and restart have nothing to do.
	 */
	@Override
	public void init(ServerPluginManager serverPluginManager) {}

	@Override
	public void reset() {}

	@Override
	public void restart() {}

}
