package com.inet.file;

/**
 * Host stand-in: registers a plugin's part of a combined file of an application. The host serves the file
 * {@code /<app>/<fileName>}: the parts of all plugins, ordered by their priority (lowest first).
 */
public class CombinedFileDescription
{

    private final String app;

    private final int priority;

    private final String fileName;

    private final FileCombiner.CombinedFile file;

    /**
     * Creates the description with priority 0.
     * @param app the application, e.g. {@code remotegui}
     * @param fileName the name of the combined file, e.g. {@code twofactor.app.js}
     * @param file the plugin's part
     */
    public CombinedFileDescription( String app, String fileName, FileCombiner.CombinedFile file )
    {
        this( app, 0, fileName, file );
    }

    /**
     * Creates the description.
     * @param app the application, e.g. {@code remotegui}
     * @param priority where the part goes; lower comes first
     * @param fileName the name of the combined file, e.g. {@code remotegui.lib.js}
     * @param file the plugin's part
     */
    public CombinedFileDescription( String app, int priority, String fileName, FileCombiner.CombinedFile file )
    {
        this.app = app;
        this.priority = priority;
        this.fileName = fileName;
        this.file = file;
    }

    /**
     * Returns the application.
     * @return the application
     */
    public String getApp()
    {
        return app;
    }

    /**
     * Returns the priority.
     * @return the priority
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * Returns the name of the combined file.
     * @return the name
     */
    public String getFileName()
    {
        return fileName;
    }

    /**
     * Returns the plugin's part.
     * @return the part
     */
    public FileCombiner.CombinedFile getFile()
    {
        return file;
    }
}
