package com.inet.lib.core;

import com.inet.standin.Host;

/**
 * Host stand-in: facts about the operating system.
 */
public class OS
{

    /**
     * Whether the server runs on Windows: the start-up key {@code os} of the running host (e.g. {@code os = windows}),
     * without it the machine's {@code os.name}.
     * @return true on Windows
     */
    public static boolean isWindows()
    {
        String os = Host.current() == null ? null : Host.current().getSettings().getProperty( "os" );
        return ( os != null ? os : System.getProperty( "os.name", "" ) ).trim().toLowerCase().startsWith( "windows" );
    }
}
