package com.inet.lib.io;

import java.io.ByteArrayInputStream;

/**
 * Host stand-in: an input stream that reads from a byte array.
 */
public class FastByteArrayInputStream extends ByteArrayInputStream
{

    /**
     * Creates a stream over all bytes of an array.
     * @param data the bytes
     */
    public FastByteArrayInputStream( byte[] data )
    {
        super( data );
    }
}
