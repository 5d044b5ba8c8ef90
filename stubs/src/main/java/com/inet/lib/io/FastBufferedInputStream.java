package com.inet.lib.io;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Host stand-in: a buffered input stream.
 */
public class FastBufferedInputStream extends BufferedInputStream
{

    /**
     * Creates a buffer over a stream.
     * @param in the stream
     */
    public FastBufferedInputStream( InputStream in )
    {
        super( in );
    }
}
