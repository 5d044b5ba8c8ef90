package com.inet.remote.gui.angular;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: describes the page of a web application module: its path, HTML template, name and scripts.
 */
public class ModuleMetaData
{

    private final String path;

    private final URL template;

    private final List<String> jsPaths = new ArrayList<>();

    private String name;

    private boolean html5ModeURLs = true;

    /**
     * Creates the description.
     * @param path the path of the module, e.g. {@code /login/twofactor}
     * @param template the HTML template of the page; may be null
     */
    public ModuleMetaData( String path, URL template )
    {
        this.path = path;
        this.template = template;
    }

    /**
     * Sets the name of the module, the title of its page.
     * @param name the name
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * Adds a script that the page loads: the name of a combined file of the application "remotegui".
     * @param jsPath the file name, e.g. {@code twofactor.app.js}
     */
    public void addJsPath( String jsPath )
    {
        jsPaths.add( jsPath );
    }

    /**
     * Sets whether the module's own links are plain paths (true) or hash links (false).
     * @param html5ModeURLs the mode
     */
    public void setHtml5ModeURLS( boolean html5ModeURLs )
    {
        this.html5ModeURLs = html5ModeURLs;
    }

    /**
     * Returns the path of the module.
     * @return the path
     */
    public String getPath()
    {
        return path;
    }

    /**
     * Returns the HTML template.
     * @return the template or null
     */
    public URL getTemplate()
    {
        return template;
    }

    /**
     * Returns the name of the module.
     * @return the name or null
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the scripts that the page loads.
     * @return the file names
     */
    public List<String> getJsPaths()
    {
        return jsPaths;
    }
}
