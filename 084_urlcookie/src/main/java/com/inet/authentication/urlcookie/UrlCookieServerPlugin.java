/*
 * Plugs a UrlCookie instance into the server as a jakarta.servlet Filter extension during
 * extension registration; init, reset and restart do nothing.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

@PluginInfo(id = "urlcookie", version = "25.4.199", group = "samples", icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin {
  
  @Override
  public void registerExtension(ServerPluginManager serverPluginManager) {
    // Registered under Filter.class as the extension type, with one new UrlCookie instance created
    // per call.
    serverPluginManager.register(Filter.class, new UrlCookie());
  }

  @Override
  public void init(ServerPluginManager serverPluginManager) {
    // not used
  }

  @Override
  public void reset() {
    // not used
  }

  @Override
  public void restart() {
    // not used
  }

}
