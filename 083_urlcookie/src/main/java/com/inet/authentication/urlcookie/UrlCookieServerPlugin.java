/*
 * Hooks into the server's plugin lifecycle only to add one UrlCookie instance as a servlet Filter
 * extension; the other lifecycle hooks do nothing.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * Plug in that registers the {@link UrlCookie} servlet filter.
 */
@PluginInfo(id = "urlcookie", group = "samples", icon = "com/inet/authentication/urlcookie/cookie_48.png", version = "22.10.268")
public class UrlCookieServerPlugin implements ServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Registering under the Filter type is what makes the server treat the instance as a
        // servlet filter.
        spm.register( Filter.class, new UrlCookie() );
    }

    /**
     * The class holds no state, so the init, reset and restart hooks have nothing to set up or
     * clear.
     */
    @Override
    public void init( ServerPluginManager spm )
    {
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }

}
