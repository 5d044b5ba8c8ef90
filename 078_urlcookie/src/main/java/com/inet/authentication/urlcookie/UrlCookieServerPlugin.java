package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * The server plugin of the 'urlcookie' plugin.<br>
 * This plugin contains only one Filter: {@link UrlCookie}.
 */
@PluginInfo(id = "urlcookie", group = "samples", icon = "com/inet/authentication/urlcookie/cookie_48.png", version = "23.10.241")
public class UrlCookieServerPlugin implements ServerPlugin {

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager spm ) {
        // Registers a single UrlCookie instance under the servlet Filter type; this is the
        // plugin's only extension, because init, reset and restart are left empty.
        spm.register( Filter.class, new UrlCookie() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm ) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {

    }
}
