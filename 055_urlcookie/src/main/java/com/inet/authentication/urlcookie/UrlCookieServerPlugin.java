/*
 * Registers a UrlCookie instance as a servlet Filter when the plugin manager calls
 * registerExtension; its other lifecycle callbacks do nothing.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * Sample ServerPlugin
 */
@PluginInfo(
    id = "urlcookie", version = "25.10.197", group = "samples",
    icon = "com/inet/authentication/urlcookie/cookie_48.png"
)
public class UrlCookieServerPlugin implements ServerPlugin {

  @Override
  public void registerExtension(ServerPluginManager spm) {
    // Each call registers a new instance, keyed by the Filter interface rather than its own class.
    spm.register(Filter.class, new UrlCookie());
  }

  /**
   * Empty because the class holds no fields to clear.
   */
  @Override
  public void reset() {

  }

  @Override
  public void restart() {

  }

  @Override
  public void init(ServerPluginManager spm) {

  }
}
