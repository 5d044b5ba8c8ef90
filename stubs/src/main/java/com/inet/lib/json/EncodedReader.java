package com.inet.lib.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Host stand-in: reads the UTF-8 text of a stream, such as a JSON request body; a leading byte order mark is
 * skipped.
 */
public class EncodedReader extends Reader
{

    private final PushbackReader reader;

    private boolean started;

    /**
     * Creates a reader over a stream.
     * @param in the stream
     */
    public EncodedReader( InputStream in )
    {
        reader = new PushbackReader( new InputStreamReader( in, StandardCharsets.UTF_8 ), 1 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( char[] buffer, int offset, int length ) throws IOException
    {
        if( !started )
        {
            started = true;
            int first = reader.read();
            if( first >= 0 && first != '\uFEFF' )
            {
                reader.unread( first );
            }
        }
        return reader.read( buffer, offset, length );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException
    {
        reader.close();
    }
}
