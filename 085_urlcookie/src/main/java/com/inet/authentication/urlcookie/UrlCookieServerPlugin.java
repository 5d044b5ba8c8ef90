/*
 * Registers one UrlCookie instance as a servlet Filter extension with the server plugin manager,
 * while the init, reset and restart lifecycle callbacks do nothing.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * The plugin class
 */
@PluginInfo( id = "urlcookie", version="23.4.286", icon = "com/inet/authentication/urlcookie/cookie_48.png", group = "samples")
public class UrlCookieServerPlugin implements ServerPlugin 
{

	@Override
	public void registerExtension( ServerPluginManager spm ) {
		// Registered under the Filter key, so one shared instance serves every filtered request.
		spm.register( Filter.class, new UrlCookie() );
	}

	@Override
	public void init( ServerPluginManager spm ) {

	}

	@Override
	public void reset() {

	}

	@Override
	public void restart() {

	}

}
