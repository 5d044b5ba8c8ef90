/*
 * Plugs a UrlCookie servlet filter into the server by registering it as a Filter extension; the
 * other lifecycle callbacks do nothing.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

@PluginInfo(//
    id = "urlcookie", //
    version = "26.10.199", //
    group = "samples", //
    icon = "com/inet/authentication/urlcookie/cookie_48.png" //
)
public class UrlCookieServerPlugin implements ServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        // Each call creates one new UrlCookie and registers it under the Filter type, so the
        // manager can find it as a filter.
        spm.register(Filter.class, new UrlCookie());
    }

    @Override
    public void init( ServerPluginManager spm ) {
        /* not used */
    }

    @Override
    public void reset() {
        /* not used */
    }

    @Override
    public void restart() {
        /* not used */
    }
}
