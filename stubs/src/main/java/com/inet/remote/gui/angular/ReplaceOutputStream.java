package com.inet.remote.gui.angular;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Host stand-in: a stream for UTF-8 text that replaces placeholders {@code {{KEY}}} by the values of a map
 * before it hands the text on, at {@link #close()}. Placeholders without a value stay.
 */
public class ReplaceOutputStream extends OutputStream
{

    private final OutputStream out;

    private final Map<String, String> replacements;

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private boolean closed;

    /**
     * Creates the stream.
     * @param out where the text goes
     * @param replacements the values by placeholder key; may be null
     */
    public ReplaceOutputStream( OutputStream out, Map<String, String> replacements )
    {
        this.out = out;
        this.replacements = replacements;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( int b )
    {
        buffer.write( b );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( byte[] bytes, int offset, int length )
    {
        buffer.write( bytes, offset, length );
    }

    /**
     * Replaces the placeholders, writes the text and closes the target stream.
     * @throws IOException if writing fails
     */
    @Override
    public void close() throws IOException
    {
        if( closed )
        {
            return;
        }
        closed = true;
        out.write( replace( buffer.toString( StandardCharsets.UTF_8 ), replacements ).getBytes( StandardCharsets.UTF_8 ) );
        out.close();
    }

    /**
     * Replaces the placeholders {@code {{KEY}}} of a text.
     * @param text the text
     * @param replacements the values by key; may be null
     * @return the text with the values
     */
    public static String replace( String text, Map<String, String> replacements )
    {
        if( replacements == null || replacements.isEmpty() || text.indexOf( "{{" ) < 0 )
        {
            return text;
        }
        StringBuilder result = new StringBuilder( text.length() );
        int pos = 0;
        while( true )
        {
            int start = text.indexOf( "{{", pos );
            int end = start < 0 ? -1 : text.indexOf( "}}", start + 2 );
            if( end < 0 )
            {
                break;
            }
            String value = replacements.get( text.substring( start + 2, end ).trim() );
            if( value == null )
            {
                result.append( text, pos, start + 2 );
                pos = start + 2;
                continue;
            }
            result.append( text, pos, start ).append( value );
            pos = end + 2;
        }
        return result.append( text, pos, text.length() ).toString();
    }
}
