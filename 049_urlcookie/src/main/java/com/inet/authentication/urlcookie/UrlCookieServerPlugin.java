package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * Implements a Authentication plugin for url cookies.
 */
@PluginInfo(id="urlcookie", group = "samples", version="25.10.219", icon="com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin {

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager spm) {
        // Only one UrlCookie instance is created, and it is registered under the servlet Filter
        // type. Since init, reset and restart do nothing, this is the plugin's only setup.
        spm.register(Filter.class, new UrlCookie());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager spm) {
        // nothing to init
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // nothing to reset
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
        // nothing to restart
    }

}
