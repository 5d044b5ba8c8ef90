/*
 * Plugin entry point that adds one servlet Filter, a new UrlCookie, to the server while extensions
 * are registered; its other lifecycle hooks do no work.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * Main plugin class
 */
@PluginInfo(id = "urlcookie", version = "25.4.227", group = "samples", icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin {

    @Override
    public void registerExtension(ServerPluginManager spm) {
        // Registered under the Filter type so the plugin manager can offer it among filter
        // extensions.
        spm.register(Filter.class, new UrlCookie());
    }

    @Override
    public void init(ServerPluginManager spm) {
        // nothing to do
    }

    @Override
    public void reset() {
        // nothing to do
    }

    @Override
    public void restart() {
        // nothing to do
    }

}
