package com.inet.config.structure.provider;

import java.io.File;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigValidationMsg;

/**
 * Host stand-in: common checks of submitted settings; each failed check adds an "Invalid" message for the
 * setting to the list.
 */
public class ConfigValidator {

    private final ArrayList<ConfigValidationMsg> messages;

    private final ConfigStructureSettings settings;

    /**
     * Creates a validator.
     * @param messages the list the messages are added to
     * @param settings the current values
     */
    public ConfigValidator( ArrayList<ConfigValidationMsg> messages, ConfigStructureSettings settings ) {
        this.messages = messages;
        this.settings = settings;
    }

    /**
     * Checks that the current value of a setting is not empty.
     * @param key the key of the setting
     * @return true if it is not empty
     */
    public boolean checkNotEmpty( String key ) {
        return checkNotEmpty( settings.getValue( key ), key );
    }

    /**
     * Checks that the current value of a configuration key is not empty.
     * @param key the key
     * @return true if it is not empty
     */
    public boolean checkNotEmpty( ConfigKey key ) {
        return checkNotEmpty( settings.getValue( key ), key.getKey() );
    }

    /**
     * Checks that a value is not empty.
     * @param value the value
     * @param key the key of the setting the message is about
     * @return true if it is not empty
     */
    public boolean checkNotEmpty( String value, String key ) {
        if( value == null || value.trim().isEmpty() ) {
            return fail( "empty", key, key );
        }
        return true;
    }

    /**
     * Checks that a value names an existing file; an empty value is not checked.
     * @param value the path of the file
     * @param key the key of the setting the message is about
     * @return true if the file exists or the value is empty
     */
    public boolean checkFileExists( String value, String key ) {
        if( value != null && !value.trim().isEmpty() && !new File( value.trim() ).isFile() ) {
            return fail( "fileNotFound", key, value );
        }
        return true;
    }

    /**
     * Checks that the current value of a setting is an existing file or an http or https URL; an empty
     * value is not checked.
     * @param key the key of the setting
     * @return true if it is valid or empty
     */
    public boolean validateFileOrHttpURL( String key ) {
        String value = settings.getValue( key );
        if( value == null || value.trim().isEmpty() ) {
            return true;
        }
        value = value.trim();
        if( value.startsWith( "http://" ) || value.startsWith( "https://" ) ) {
            try {
                URI uri = new URI( value );
                if( uri.getHost() != null ) {
                    return true;
                }
            } catch( Exception e ) {
                // no valid URL, reported below
            }
        } else if( new File( value ).isFile() ) {
            return true;
        }
        return fail( "noFileOrURL", key, value );
    }

    /**
     * Adds an "Invalid" message.
     * @param message the key of the message text
     * @param key the key of the setting
     * @param argument the argument of the message text
     * @return false
     */
    private boolean fail( String message, String key, String argument ) {
        ResourceBundle bundle = ResourceBundle.getBundle( "com.inet.config.structure.provider.i18n.Validator", settings.getLocale() );
        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, MessageFormat.format( bundle.getString( message ), argument ), key ) );
        return false;
    }
}
