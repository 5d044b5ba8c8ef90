package com.inet.classloader;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;

import com.inet.http.servlet.ClientLocale;

/**
 * Host stand-in: the translated messages of a resource bundle ({@code .properties}) of a plugin, in the
 * language of the current request ({@link ClientLocale}).
 * <p>
 * Arguments replace {@code {0}}, {@code {1}} ... (as text, nothing else of the message changes). A key that the
 * bundle lacks gives {@code "$" + key}.
 */
public class I18nMessages
{

    private final String bundleName;

    private final ClassLoader loader;

    /**
     * Creates the messages of a bundle.
     * @param bundleName the name of the bundle, e.g. {@code com.example.i18n.LanguageResources}
     * @param owner a class whose class loader finds the bundle
     */
    public I18nMessages( String bundleName, Class<?> owner )
    {
        this.bundleName = bundleName;
        this.loader = owner.getClassLoader();
    }

    /**
     * Returns a message in the language of the current request.
     * @param key the key
     * @param args the arguments for the placeholders
     * @return the message; {@code "$" + key} if the bundle has no such key
     */
    public String getMsg( String key, Object... args )
    {
        String message = getMsgAllowMissing( key, args );
        return message != null ? message : "$" + key;
    }

    /**
     * Returns a message in the language of the current request.
     * @param key the key
     * @param args the arguments for the placeholders
     * @return the message; null if the bundle has no such key
     */
    public String getMsgAllowMissing( String key, Object... args )
    {
        ResourceBundle bundle = getBundle( ClientLocale.getThreadLocale() );
        if( bundle == null || key == null || !bundle.containsKey( key ) )
        {
            return null;
        }
        String message = bundle.getString( key );
        if( args != null )
        {
            for( int i = 0; i < args.length; i++ )
            {
                message = message.replace( "{" + i + "}", String.valueOf( args[i] ) );
            }
        }
        return message;
    }

    /**
     * Returns all messages of the bundle in a language.
     * @param locale the language
     * @return the messages by key, sorted
     */
    public Map<String, String> getAll( Locale locale )
    {
        Map<String, String> all = new TreeMap<>();
        ResourceBundle bundle = getBundle( locale );
        if( bundle != null )
        {
            for( String key : bundle.keySet() )
            {
                all.put( key, bundle.getString( key ) );
            }
        }
        return all;
    }

    /**
     * Finds the bundle for a language; without one for the language the base bundle (English).
     * @param locale the language
     * @return the bundle or null if the bundle does not exist
     */
    private ResourceBundle getBundle( Locale locale )
    {
        try
        {
            return ResourceBundle.getBundle( bundleName, locale, loader,
                                             ResourceBundle.Control.getNoFallbackControl( ResourceBundle.Control.FORMAT_PROPERTIES ) );
        }
        catch( MissingResourceException e )
        {
            return null;
        }
    }
}
