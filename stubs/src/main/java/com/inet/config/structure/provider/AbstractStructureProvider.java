package com.inet.config.structure.provider;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.FileUploadConfigProperty;
import com.inet.config.structure.model.LocalizedKey;

/**
 * Host stand-in: base of the structure providers, with helpers that add properties and translate texts.
 * Texts come from the bundle {@code i18n.ConfigStructure} in the package of the provider; a missing text is
 * given as "$" followed by its key. A property's label is the text of its key; its position follows the
 * properties added before it.
 */
public abstract class AbstractStructureProvider implements ConfigStructureProvider {

    /**
     * Adds no condition actions.
     * {@inheritDoc}
     */
    @Override
    public void addConditionsTo( List<ConfigConditionAction> actions, String categoryKey, boolean advanced, ConfigStructureSettings settings ) {
        // none
    }

    /**
     * Validates nothing.
     * {@inheritDoc}
     */
    @Override
    public void validate( String categoryKey, ArrayList<ConfigValidationMsg> messages, ArrayList<ConfigConditionAction> actions,
                          ConfigStructureSettings settings ) {
        // nothing to check
    }

    /**
     * Translates a text of this provider in the locale of the user.
     * @param settings the current values, with the locale
     * @param key the key of the text
     * @param args the arguments of the text
     * @return the text
     */
    protected String translate( ConfigStructureSettings settings, String key, Object... args ) {
        return translate( settings.getLocale(), key, args );
    }

    /**
     * Translates a text of this provider.
     * @param locale the locale
     * @param key the key of the text
     * @param args the arguments of the text
     * @return the text, or "$" and the key if there is none
     */
    protected String translate( Locale locale, String key, Object... args ) {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle( getClass().getPackageName() + ".i18n.ConfigStructure",
                                                              locale != null ? locale : Locale.getDefault(), getClass().getClassLoader() );
            String text = bundle.getString( key );
            return args.length == 0 ? text : MessageFormat.format( text, args );
        } catch( MissingResourceException | NullPointerException e ) {
            return "$" + key;
        }
    }

    /**
     * Adds a property with its current value.
     * @param properties the properties to add to
     * @param key the key of the setting
     * @param type the type of the editor
     * @param defaultValue the value if none is set
     * @param settings the current values
     */
    protected void addTo( Set<ConfigProperty> properties, String key, String type, String defaultValue, ConfigStructureSettings settings ) {
        addTo( properties, key, type, defaultValue, settings, null );
    }

    /**
     * Adds a property with its current value and the value the GUI offers while it is empty.
     * @param properties the properties to add to
     * @param key the key of the setting
     * @param type the type of the editor
     * @param defaultValue the value if none is set
     * @param settings the current values
     * @param emptyValue the value offered while the field is empty
     */
    protected void addTo( Set<ConfigProperty> properties, String key, String type, String defaultValue, ConfigStructureSettings settings,
                          String emptyValue ) {
        properties.add( new ConfigProperty( properties.size() * 100, key, type, translate( settings, key ), current( settings, key, defaultValue ),
                                            defaultValue, emptyValue ) );
    }

    /**
     * Adds the property of a configuration key, with the editor that fits the type of the key.
     * @param properties the properties to add to
     * @param key the key
     * @param settings the current values
     */
    protected void addTo( Set<ConfigProperty> properties, ConfigKey key, ConfigStructureSettings settings ) {
        String type = key.getType() == Boolean.class ? "Boolean"
                        : key.getType() == Integer.class || key.getType() == Long.class ? "FixNumber" : "SimpleText";
        addTo( properties, key, type, settings );
    }

    /**
     * Adds the property of a configuration key.
     * @param properties the properties to add to
     * @param key the key
     * @param type the type of the editor
     * @param settings the current values
     */
    protected void addTo( Set<ConfigProperty> properties, ConfigKey key, String type, ConfigStructureSettings settings ) {
        addTo( properties, key.getKey(), type, key.getDefault(), settings );
    }

    /**
     * Adds a property whose value is selected from a list.
     * @param properties the properties to add to
     * @param key the key of the setting
     * @param defaultValue the value if none is set
     * @param type the type of the editor
     * @param settings the current values
     * @param values the values to select from
     */
    protected void addSelectTo( Set<ConfigProperty> properties, String key, String defaultValue, String type, ConfigStructureSettings settings,
                                List<LocalizedKey> values ) {
        properties.add( new ConfigProperty( properties.size() * 100, key, type, translate( settings, key ), current( settings, key, defaultValue ),
                                            defaultValue, null, values ) );
    }

    /**
     * Adds a property whose value is an uploaded file.
     * @param properties the properties to add to
     * @param key the key of the setting
     * @param settings the current values
     * @param accept the file name patterns accepted, e.g. "*.p8"
     */
    protected void addFileUploadTo( Set<ConfigProperty> properties, String key, ConfigStructureSettings settings, String accept ) {
        properties.add( new FileUploadConfigProperty( properties.size() * 100, key, translate( settings, key ), current( settings, key, "" ), accept ) );
    }

    /**
     * Returns the current value of a setting, or its default.
     * @param settings the current values
     * @param key the key
     * @param defaultValue the default
     * @return the value
     */
    private static String current( ConfigStructureSettings settings, String key, String defaultValue ) {
        String value = settings.getValue( key );
        return value != null ? value : defaultValue;
    }
}
