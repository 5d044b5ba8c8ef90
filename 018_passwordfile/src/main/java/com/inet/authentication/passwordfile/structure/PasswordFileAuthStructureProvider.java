/*
 * Defines the configuration structure for the password file setting. It contributes a single path
 * property, and only in the category keyed by ACTION. Validation in that same category requires
 * the path to be non-empty and to name an existing file. The other hooks add no conditions,
 * groups, categories, property groups or icons. PASSWORD_FILE is the settings key the
 * authentication provider reads when it builds login processors, so both sides must keep using the
 * same key.
 */
package com.inet.authentication.passwordfile.structure;

import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PasswordFileAuthStructureProvider extends AbstractStructureProvider
{

    /**
     * the path to the passwordfile
     */
    public static final String PASSWORD_FILE = "passwordfile.path";

    /**
     * Category key; addPropertiesTo and validate act only when handed exactly this key.
     */
    private static final String ACTION = "passwordfile.action";

    /**
     * {@inheritDoc}
     */
    public void addConditionsTo( List<ConfigConditionAction> configConditionActions, String categoryKey, boolean advanced,
                                 ConfigStructureSettings settings )
    {
    }

    /**
     * {@inheritDoc}
     */
    public void addPropertiesTo( Set<ConfigProperty> configProperties, String categoryKey, boolean advanced,
                                 ConfigStructureSettings settings )
    {
        // A switch on a String throws NullPointerException if categoryKey is null, unlike the
        // null-safe equals check in validate.
        switch( categoryKey )
        {
            case ACTION :
                // Adds the path property under the PASSWORD_FILE key, passing the literal "File"
                // and an empty string along with the current settings.
                addTo( configProperties, PASSWORD_FILE, "File", "", settings );
                break;
            default :
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( String categoryKey, ArrayList<ConfigValidationMsg> errors,
                          ArrayList<ConfigConditionAction> tabsToHide, ConfigStructureSettings data )
    {
        ConfigValidator validator = new ConfigValidator( errors, data );
        // A validator is built for every category, but it records messages only for the ACTION
        // category; other keys leave errors untouched.
        if( ACTION.equals( categoryKey ) )
        {
            // Both checks run on the same value and report under the PASSWORD_FILE key, so a blank
            // path is checked for emptiness and for existence.
            validator.checkNotEmpty( data.getValue( PASSWORD_FILE ), PASSWORD_FILE );
            validator.checkFileExists( data.getValue( PASSWORD_FILE ), PASSWORD_FILE );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void addGroupsTo( Set<ConfigGroup> configGroups, boolean advanced, ConfigStructureSettings settings )
    {
    }

    /**
     * {@inheritDoc}
     */
    public void addCategoriesTo( Set<ConfigCategory> configCategories, String groupKey, boolean advanced,
                                 ConfigStructureSettings data )
    {
    }

    /**
     * {@inheritDoc}
     */
    public URL getCategoryIcon( String category )
    {
        // No category gets an icon.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void addPropertyGroupsTo( Set<ConfigPropertyGroup> configPropertyGroups, String categoryKey, boolean advanced,
                                     ConfigStructureSettings settings )
    {
    }
}
