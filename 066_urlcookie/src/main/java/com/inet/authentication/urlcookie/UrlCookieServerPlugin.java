package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * Server plugin that registers the {@link UrlCookie} servlet filter.
 */
@PluginInfo(id = "urlcookie", group = "samples", version = "21.10.805", icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin {

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager serverPluginManager) {
        // no initialization needed
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager serverPluginManager) {
        // register the servlet filter
        serverPluginManager.register(Filter.class, new UrlCookie());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // nothing to cleanup
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
        // nothing to restart
    }

}
