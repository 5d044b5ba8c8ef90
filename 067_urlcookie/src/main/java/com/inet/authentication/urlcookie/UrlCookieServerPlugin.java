/*
 * Server plugin that registers one UrlCookie instance as a servlet Filter extension during
 * registerExtension, while its init, reset and restart hooks are left empty.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

@PluginInfo(id = "urlcookie", version="24.10.176", group = "samples", icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin {

	@Override
	public void registerExtension(ServerPluginManager spm) 
	{
		// The instance is registered under the Filter type, so it is offered wherever the manager
		// collects Filter extensions.
		spm.register( Filter.class, new UrlCookie() );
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
