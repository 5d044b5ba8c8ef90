package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * Plugin to handle token in url for authentication
 */
@PluginInfo(id = "urlcookie", group ="samples", version = "23.4.322", icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin {


    /**
     * Contributes this plugin's only extension: a new UrlCookie instance, registered under the
     * servlet Filter type, since init, reset and restart do nothing here.
     */
    @Override
    public void registerExtension( ServerPluginManager spm ) {
        // token from url are handled by a filter
        spm.register( Filter.class, new UrlCookie() );
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void init(ServerPluginManager spm) {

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
