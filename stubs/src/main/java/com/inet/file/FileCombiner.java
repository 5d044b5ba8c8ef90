package com.inet.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.inet.classloader.I18nMessages;
import com.inet.lib.json.Json;

/**
 * Host stand-in: joins files of several plugins into one file that the web interface loads, such as
 * {@code remotegui.lib.js} or {@code defaulttheme.css}.
 */
public class FileCombiner
{

    /**
     * The content of one combined file from one plugin: resources in order, and messages that scripts can use.
     * Parts added after the file was registered are served too. A part that does not exist is left out.
     */
    public static class CombinedFile
    {

        private final String contentType;

        private final List<Part> parts = new ArrayList<>();

        private final List<I18nMessages> messages = new ArrayList<>();

        /**
         * Creates the file.
         * @param contentType the content type, e.g. {@code application/x-javascript; charset=utf-8}
         * @param urls the first parts
         */
        public CombinedFile( String contentType, URL... urls )
        {
            this.contentType = contentType;
            for( URL url : urls )
            {
                parts.add( new Part( null, null, url ) );
            }
        }

        /**
         * Adds a resource.
         * @param owner the class that finds the resource
         * @param path the path of the resource, absolute or relative to the package of the class
         */
        public synchronized void add( Class<?> owner, String path )
        {
            parts.add( new Part( owner, path, null ) );
        }

        /**
         * Adds the messages of a bundle, in the language of the client. In a script they are written first:
         * {@code window.i18n} gets each key with its text.
         * @param bundle the messages
         */
        public synchronized void addMessages( I18nMessages bundle )
        {
            messages.add( bundle );
        }

        /**
         * Returns the content type.
         * @return the content type
         */
        public String getContentType()
        {
            return contentType;
        }

        /**
         * Writes the content: the messages (for a script), then each existing part, each followed by a line
         * break.
         * @param out the target
         * @param locale the language of the messages
         * @throws IOException if a part can't be read or writing fails
         */
        public void writeTo( OutputStream out, Locale locale ) throws IOException
        {
            List<Part> currentParts;
            List<I18nMessages> currentMessages;
            synchronized( this )
            {
                currentParts = new ArrayList<>( parts );
                currentMessages = new ArrayList<>( messages );
            }
            Json json = new Json();
            for( I18nMessages bundle : currentMessages )
            {
                Map<String, String> all = bundle.getAll( locale );
                String script = "window.i18n = Object.assign( window.i18n || {}, " + json.toJson( all ) + " );\n";
                out.write( script.getBytes( StandardCharsets.UTF_8 ) );
            }
            for( Part part : currentParts )
            {
                URL url = part.url != null ? part.url : part.owner.getResource( part.path );
                if( url == null )
                {
                    continue;
                }
                try( InputStream in = url.openStream() )
                {
                    in.transferTo( out );
                }
                out.write( '\n' );
            }
        }
    }

    /**
     * A part of a combined file: a URL or a resource of a class.
     */
    private static class Part
    {

        private final Class<?> owner;

        private final String path;

        private final URL url;

        /**
         * Creates the part.
         * @param owner the class that finds the resource, or null
         * @param path the path of the resource, or null
         * @param url the URL, or null for a resource
         */
        Part( Class<?> owner, String path, URL url )
        {
            this.owner = owner;
            this.path = path;
            this.url = url;
        }
    }
}
