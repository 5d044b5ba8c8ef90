package com.inet.logging;

import java.util.logging.Level;

/**
 * Host stand-in: a named logger, handing on to java.util.logging.
 */
public class Logger
{

    private final java.util.logging.Logger logger;

    /**
     * Creates the logger.
     * @param name the name
     */
    Logger( String name )
    {
        this.logger = java.util.logging.Logger.getLogger( name );
    }

    /**
     * Whether debug output is on.
     * @return true if so
     */
    public boolean isDebug()
    {
        return logger.isLoggable( Level.FINE );
    }

    /**
     * Logs a debug message or exception.
     * @param msg the message or Throwable
     */
    public void debug( Object msg )
    {
        log( Level.FINE, msg );
    }

    /**
     * Logs an info message or exception.
     * @param msg the message or Throwable
     */
    public void info( Object msg )
    {
        log( Level.INFO, msg );
    }

    /**
     * Logs a warning or exception.
     * @param msg the message or Throwable
     */
    public void warn( Object msg )
    {
        log( Level.WARNING, msg );
    }

    /**
     * Logs an error or exception.
     * @param msg the message or Throwable
     */
    public void error( Object msg )
    {
        log( Level.SEVERE, msg );
    }

    private void log( Level level, Object msg )
    {
        if( msg instanceof Throwable )
        {
            logger.log( level, String.valueOf( ( (Throwable)msg ).getMessage() ), (Throwable)msg );
        }
        else
        {
            logger.log( level, String.valueOf( msg ) );
        }
    }
}
