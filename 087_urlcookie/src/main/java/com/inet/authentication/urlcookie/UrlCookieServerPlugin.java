/*
 * Registers a servlet filter with the server's plug-in manager; the lifecycle hooks hold no code,
 * so registerExtension is where this plug-in contributes anything.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * Plug-in to place the given URL query cookies into the client's browser.
 */
@PluginInfo(id = "urlcookie", version = "25.4.260", group = "samples", icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin {

   /**
    * Keeps no state, so initialisation has nothing to prepare before registration.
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

   @Override
   public void registerExtension( ServerPluginManager spm )
   {
      // Creates a new UrlCookie instance on each call and registers it under the jakarta Filter
      // type.
      spm.register( Filter.class, new UrlCookie() );
   }

}
