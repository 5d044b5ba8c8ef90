package com.inet.usersandgroups.api.ui.fields.values;

/**
 * Host stand-in: the value of a field as the page gets it (JSON).
 */
public class FieldValue
{

    private final String value;

    private boolean visibleInPreview = true;

    /**
     * Creates the value.
     * @param value the value as text
     */
    public FieldValue( String value )
    {
        this.value = value;
    }

    /**
     * Returns the value as text.
     * @return the value
     */
    public String getValue()
    {
        return value;
    }

    /**
     * Sets whether the value is shown in the preview of the account.
     * @param visibleInPreview true if shown
     */
    public void setVisibleInPreview( boolean visibleInPreview )
    {
        this.visibleInPreview = visibleInPreview;
    }
}
