package com.inet.lib.io;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Host stand-in: a writer that writes text as UTF-8 to a stream.
 */
public class UTF8StreamWriter extends OutputStreamWriter
{

    /**
     * Creates a writer over a stream.
     * @param out the stream
     */
    public UTF8StreamWriter( OutputStream out )
    {
        super( out, StandardCharsets.UTF_8 );
    }
}
