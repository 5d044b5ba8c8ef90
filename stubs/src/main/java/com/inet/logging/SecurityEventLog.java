package com.inet.logging;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Host stand-in: the events of the security log, written to the logger "Security".
 */
public enum SecurityEventLog
{
    /** A login failed. */
    LoginFailed;

    private static final Logger LOGGER = LogManager.getLogger( "Security" );

    /**
     * Logs the event.
     * @param details what the event is about, e.g. the login name
     */
    public void log( Object... details )
    {
        LOGGER.info( name() + ": " + Arrays.stream( details ).map( String::valueOf ).collect( Collectors.joining( ", " ) ) );
    }
}
