/*
 * Registers a UrlCookie instance as a servlet Filter extension when the plugin manager calls
 * registerExtension; the init, reset and restart hooks do nothing, so the plugin keeps no state of
 * its own.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * A sample plugin that registers the UrlCookie filter
 */
@SuppressWarnings({"nls", "WeakerAccess"})
@PluginInfo(id = "urlcookie", version = "25.10.587", group = "samples", icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin {

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager spm) {
        // The instance is registered under the Filter interface, so the server finds it by that
        // type; each call to registerExtension creates and registers a new instance.
        spm.register(Filter.class, new UrlCookie());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager spm) {
        // nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
        // nothing
    }


}
