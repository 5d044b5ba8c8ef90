/*
 * Server plugin that adds one servlet filter, UrlCookie, when its extensions are registered, and
 * does nothing in its lifecycle hooks.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * Registers the UrlCookie filter
 */
@PluginInfo(id = "urlcookie", version = "26.4.216", group = "samples", icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin {

    @Override
    public void registerExtension(ServerPluginManager spm) {
        // Each call creates a new UrlCookie and registers it under the jakarta Filter type.
        spm.register(Filter.class, new UrlCookie());
    }

    @Override
    public void init(ServerPluginManager spm) {
        // nothing to do
    }

    /**
     * The plugin has no fields, so reset and restart have nothing to clear.
     */
    @Override
    public void reset() {
        // nothing to do
    }

    @Override
    public void restart() {
        // nothing to do
    }

}
