/*
 * Plugin entry point whose one effect is to register a UrlCookie instance as a servlet Filter with
 * the plugin manager; init, restart and reset are empty, so the plugin does nothing else.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

@PluginInfo(id = "urlcookie", version = "24.10.221", group = "samples", icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin
{

  @Override
  public void init( ServerPluginManager pluginManager )
  {

  }

  @Override
  public void registerExtension( ServerPluginManager pluginManager )
  {
    // One UrlCookie instance is created here and registered under the Filter type.
    pluginManager.register( Filter.class, new UrlCookie() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void restart()
  {

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reset()
  {

  }

}
