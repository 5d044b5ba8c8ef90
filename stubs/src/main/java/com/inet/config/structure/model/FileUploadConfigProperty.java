package com.inet.config.structure.model;

import java.util.Base64;

/**
 * Host stand-in: a setting whose value is an uploaded file. The GUI sends the file's content in Base64,
 * optionally as a data URL ({@code data:<type>;base64,<content>}).
 */
public class FileUploadConfigProperty extends ConfigProperty {

    private final String accept;

    /**
     * Creates the property.
     * @param position the position within its property group
     * @param key the key of the setting
     * @param displayName the label
     * @param value the current value, the uploaded data
     * @param accept the file name patterns accepted, e.g. "*.p8"
     */
    public FileUploadConfigProperty( int position, String key, String displayName, String value, String accept ) {
        super( position, key, "FileUpload", displayName, value, "", null );
        this.accept = accept;
    }

    /**
     * Decodes the value of an upload setting to the file's content.
     * @param data the value: Base64, optionally as a data URL
     * @return the content
     * @throws IllegalArgumentException if the value is no Base64
     */
    public static byte[] decodeUploadDataAsBytes( String data ) {
        String base64 = data.trim();
        if( base64.startsWith( "data:" ) ) {
            base64 = base64.substring( base64.indexOf( ',' ) + 1 );
        }
        return Base64.getMimeDecoder().decode( base64 );
    }
}
