/*
 * Plugs into the server by registering a UrlCookie instance as a servlet Filter extension; the
 * other lifecycle callbacks are left empty.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

@PluginInfo( id="urlcookie",
             group="samples",
             version="24.4.315",
             icon = "com/inet/authentication/urlcookie/cookie_48.png" )
public class UrlCookieServerPlugin implements ServerPlugin
{


    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // The instance is registered under the Filter key, so the server finds it as a filter
        // extension.
        spm.register( Filter.class, new UrlCookie());
    }


    /**
     * No state is kept, so init, reset and restart have nothing to do.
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
