package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * Server plugin to authenticate the user if there is a token in the URL.
 */
@PluginInfo( id = "urlcookie", version = "25.10.259", group = "samples", //
    icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin {

  /**
   * @see com.inet.plugin.ServerPlugin#registerExtension(com.inet.plugin.ServerPluginManager)
   */
  @Override
  public void registerExtension(ServerPluginManager spm) {
    // The UrlCookie filter is registered here, not in init; this is the plugin's only effect,
    // since init, reset and restart do nothing. Each call creates and registers one new instance.
    spm.register(Filter.class, new UrlCookie());
  }

  /**
   * @see com.inet.plugin.ServerPlugin#init(com.inet.plugin.ServerPluginManager)
   */
  @Override
  public void init(ServerPluginManager spm) {
    // no operation
  }

  /**
   * Called on shutdown of the server.
   */
  @Override
  public void reset() {
    // no operation
  }

  /**
   * Restarted the plugin at runtime
   */
  @Override
  public void restart() {
    // no operation
  }

}
