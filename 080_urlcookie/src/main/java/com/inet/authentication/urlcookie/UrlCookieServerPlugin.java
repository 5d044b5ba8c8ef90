/*
 * Registers one UrlCookie instance with the server plugin manager as a servlet Filter during
 * extension registration; the init, reset and restart hooks do nothing.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * This plugin registers the {@link UrlCookie} authentication filter.
 */
@PluginInfo(id = "urlcookie", version = "26.4.269", group = "samples", icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin {

	@Override
	public void registerExtension(ServerPluginManager spm) {
		// A new UrlCookie is created on each call and registered under the Filter interface type.
		spm.register(Filter.class, new UrlCookie());	
	}

	@Override
	public void init(ServerPluginManager spm) {	}

	@Override
	public void reset() { }

	@Override
	public void restart() { }


}
