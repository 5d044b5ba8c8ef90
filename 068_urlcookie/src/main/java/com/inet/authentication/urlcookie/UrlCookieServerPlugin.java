package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * {@link ServerPlugin} implementation
 */
@PluginInfo(id = "urlcookie", group = "samples",
            version = UrlCookieServerPlugin.VERSION,
            icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin
{
   static final String VERSION = "24.4.338";

   @Override
   public void registerExtension(ServerPluginManager spm)
   {
      // One UrlCookie instance is created here and registered under the servlet Filter type.
      spm.register(Filter.class, new UrlCookie());
   }

   @Override
   public void init(ServerPluginManager spm)
   {
      // if you need services from the server call or fetch them here by using the spm argument
   }

   @Override
   public void reset()
   {
      // clean up all known references to the server
   }

   @Override
   public void restart()
   {
   }

}
