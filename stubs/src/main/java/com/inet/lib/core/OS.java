package com.inet.lib.core;

/**
 * Host stand-in: facts about the operating system.
 */
public class OS
{

    /**
     * Whether the server runs on Windows.
     * @return true on Windows
     */
    public static boolean isWindows()
    {
        return System.getProperty( "os.name", "" ).toLowerCase().startsWith( "windows" );
    }
}
