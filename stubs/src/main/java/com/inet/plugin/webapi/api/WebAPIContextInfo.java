package com.inet.plugin.webapi.api;

/**
 * Host stand-in: a context of the web API, a path that a plugin declares.
 */
public class WebAPIContextInfo {

    private final String name;

    private final String path;

    private final String displayName;

    /**
     * Creates a context.
     * @param name the unique name
     * @param path the path
     * @param displayName the name shown to users
     */
    public WebAPIContextInfo( String name, String path, String displayName ) {
        this.name = name;
        this.path = path;
        this.displayName = displayName;
    }

    /**
     * Returns the unique name.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the path.
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * Returns the name shown to users.
     * @return the name
     */
    public String getDisplayName() {
        return displayName;
    }
}
