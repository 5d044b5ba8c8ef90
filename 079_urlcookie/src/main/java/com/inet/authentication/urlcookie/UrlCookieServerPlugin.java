package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * This is the registration of the Server plugin, this class need following steps:
 * <ol>
 * <li>Implement the interface ServerPlugin
 * <li>Set the id and version with the annotation @PluginInfo
 * <li>Optional add an icon in resources and reference it in the annotation.
 * </ol>
 */
@PluginInfo(id = "urlcookie", group="samples", version = "22.4.316", icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin {

    @Override
    public void init( ServerPluginManager spm )
    {
    }

    /**
     * This plugin register a filter.
     * 
     * @param spm server manager to access server objects.
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // The UrlCookie is registered under the jakarta.servlet.Filter type; each call creates and
        // registers a new instance.
        spm.register( Filter.class, new UrlCookie() );
    }
    
    /**
     * This class keeps no state of its own, so reset and restart have nothing to clear.
     */
    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }

}
