package com.inet.plugin.webapi.api;

import com.inet.plugin.NamedExtension;

/**
 * Host stand-in: a web API that a plugin registers; it is served under the core servlet path followed by
 * its name.
 */
public interface WebAPIExtension extends NamedExtension {

    /**
     * Returns the path under which the web APIs are served.
     * @return the path
     */
    static String getCoreServletPathSpac() {
        return "/api";
    }

    /**
     * Returns the name of the API in its path.
     * @return the name
     */
    String getName();

    /**
     * Returns the name of the API shown to users.
     * @return the name
     */
    default String extensionDisplayName() {
        return getExtensionName();
    }
}
