package com.inet.plugin;

/**
 * Host stand-in: an extension that has a unique name among the extensions of its type.
 */
public interface NamedExtension {

    /**
     * Returns the unique name of the extension.
     * @return the name
     */
    String getExtensionName();
}
