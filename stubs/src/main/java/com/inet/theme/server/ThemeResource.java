package com.inet.theme.server;

import java.net.URL;

/**
 * Host stand-in: a style sheet (LESS) that a plugin adds to the theme of an application. The stand-in has no
 * theme compiler; it keeps the registration only.
 */
public class ThemeResource
{

    private final String app;

    private final URL resource;

    /**
     * Creates the resource.
     * @param app the application, e.g. {@code remotegui}
     * @param resource the style sheet; may be null if it does not exist
     */
    public ThemeResource( String app, URL resource )
    {
        this.app = app;
        this.resource = resource;
    }
}
