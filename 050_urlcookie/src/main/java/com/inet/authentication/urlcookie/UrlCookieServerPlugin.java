/*
 * Adds a servlet filter to the server: the plugin manager calls registerExtension, which hands it
 * a new UrlCookie as a Filter, while init, reset and restart do nothing.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * This is the server part of this plugin.
 */
@PluginInfo(
    id = "urlcookie",
    group="samples",
    icon = "com/inet/authentication/urlcookie/cookie_48.png",
    version = "23.4.237"
)
public class UrlCookieServerPlugin implements ServerPlugin {

    public UrlCookieServerPlugin() {
    }

    /**
     * Registers under the Filter interface, so the manager sees this object only as a servlet
     * Filter.
     */
    @Override
	public void registerExtension( ServerPluginManager spm ) {
    	// register the Filter
    	spm.register(Filter.class, new UrlCookie() );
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
