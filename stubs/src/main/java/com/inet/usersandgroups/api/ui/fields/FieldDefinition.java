package com.inet.usersandgroups.api.ui.fields;

import com.inet.classloader.translations.TranslationKey;

/**
 * Host stand-in: a field shown on the users-and-groups page.
 */
public abstract class FieldDefinition
{

    private final String category;

    private final String key;

    private final String fieldType;

    private final int priority;

    /**
     * Creates the field.
     * @param category the key of the panel the field is on
     * @param key the key of the field
     * @param fieldType the type of the field for the page's script
     * @param priority the order in the panel
     */
    protected FieldDefinition( String category, String key, String fieldType, int priority )
    {
        this.category = category;
        this.key = key;
        this.fieldType = fieldType;
        this.priority = priority;
    }

    /**
     * Returns the key of the panel the field is on.
     * @return the category
     */
    public String getCategory()
    {
        return category;
    }

    /**
     * Returns the key of the field.
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * Returns the order in the panel.
     * @return the priority
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * Returns the label.
     * @return the label or null
     */
    public abstract String getLabel();

    /**
     * Returns the description.
     * @return the description or null
     */
    public abstract String getDescription();

    /**
     * Returns the key of the translated label.
     * @return the key or null
     */
    public abstract TranslationKey getLabelTranslationKey();

    /**
     * Converts the value that the page submitted.
     * @param value the submitted value
     * @return the value
     */
    public abstract Object convertFromString( String value );

    /**
     * Checks a converted value before it is saved.
     * @param value the value
     */
    public void validate( Object value )
    {
        // every value is valid
    }
}
