package com.inet.logging;

/**
 * Host stand-in: gives the named loggers.
 */
public class LogManager
{

    /**
     * Returns a logger.
     * @param name the name
     * @return the logger
     */
    public static Logger getLogger( String name )
    {
        return new Logger( name );
    }
}
