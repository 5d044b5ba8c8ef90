/*
 * Describes the configuration entries for the product login. It adds no groups, categories or
 * property groups of its own, and it fills properties only when asked for the "product.action"
 * property group. There it contributes a note about disabled registration, a registration switch,
 * a minimum password length and a minimum password strength selection. validate rejects a negative
 * changed length. addConditionsTo ties the switch and the note to the global new-user setting: it
 * enables the switch when that setting is true and shows the note when it is false.
 */
package com.inet.authentication.product.structure;

import com.inet.authentication.AuthenticationDescription;
import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Config provider for product authentication properties
 */
public class ProductStructureProvider extends AbstractStructureProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> configGroups,
                             boolean advanced,
                             @Nonnull ConfigStructureSettings settings )
    {
        // nothing to do here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> configCategories,
                                 @Nonnull String groupId,
                                 boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        // nothing to do here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getCategoryIcon( @Nonnull String categoryId )
    {
        // No category of this provider carries an icon.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups,
                                     @Nonnull String categoryId,
                                     boolean advanced,
                                     @Nonnull ConfigStructureSettings settings )
    {
        // nothing to do here
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties,
                                 @Nonnull String propertyGroupId,
                                 boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        // Every property group id other than "product.action" falls through to default and adds
        // nothing.
        switch( propertyGroupId )
        {
            case "product.action":
                // The order value is the current set size times 100, so with an empty set the note
                // gets 0. It is a KeyLabel titled with the translated "label.note" and showing the
                // translated register_disabled text.
                configProperties.add( new ConfigProperty( configProperties.size() * 100, "product.action.register_disabled",
                                                          "KeyLabel", translate( settings, "label.note" ),
                                                          translate( settings, "product.action.register_disabled" ), null, null ) );
                // Default is the string "true"; whether the switch is enabled is driven by the
                // condition added in addConditionsTo.
                addTo( configProperties, "userCanRegister", "Boolean", "true",
                       settings );

                // Default of 8; validate rejects negative changes, while 0 passes.
                addTo( configProperties, "minimumPasswordLength", "FixNumber", "8", settings );

                // The options are added to values only after it has been passed to addSelectTo. Each
                // label is looked up as "password.strength." plus the value, so a value "weak"
                // uses "password.strength.weak".
                ArrayList<LocalizedKey> values = new ArrayList<>();
                addSelectTo( configProperties, "minimumPasswordStrength", "weak", "SimpleText",
                             settings, values );
                // Each key from PASSWORD_MINIMUM_STRENGTH_VALUES becomes one option, in the
                // array's order, and its label comes from the matching "password.strength." key.
                Arrays.asList( AuthenticationDescription.PASSWORD_MINIMUM_STRENGTH_VALUES ).forEach( key -> {
                    values.add( new LocalizedKey( key, translate( settings, "password.strength." + key ) ) );
                } );
                break;
            default:
                break;
        }
    }


    @Override
    public void validate( @Nullable String groupKey,
                          @Nonnull ArrayList<ConfigValidationMsg> returnMessages,
                          @Nonnull ArrayList<ConfigConditionAction> returnActions,
                          @Nonnull ConfigStructureSettings settings )
    {
        // The length check runs for a null groupKey as well as for "product.action"; any other
        // group is skipped.
        if( groupKey == null || "product.action".equals( groupKey ) )
        {
            // Null when no changed value is present, in which case nothing is checked.
            Integer newLength = settings.getChangedValue( "minimumPasswordLength", Integer.class );
            if( newLength != null )
            {
                // Only negative values fail: for example, -1 gets the tooShort message, while 0
                // and 8 are accepted.
                if( newLength.intValue() < 0 )
                {
                    // The message is bound to the minimumPasswordLength key, so it is reported
                    // against that field.
                    returnMessages.add(
                                        new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                                 translate( settings, "password.length.tooShort" ),
                                                                 "minimumPasswordLength" ) );
                }
            }
        }
    }

    @Override
    public void addConditionsTo( List<ConfigConditionAction> configActions,
                                 String groupKey,
                                 boolean executeInit,
                                 ConfigStructureSettings settings )
    {
        // groupKey must not be null here, because switching on a null String throws
        // NullPointerException, unlike validate, which accepts null.
        switch( groupKey )
        {
            case "product.action":
                // One generator builds both conditions.
                ConditionGenerator generator = new ConditionGenerator();
                // The registration switch is enabled only while
                // ConfigKey.AUTHENTICATION_ALLOW_NEW_USER equals TRUE.
                configActions.add( generator.enableActionFor( generator.createCondition()
                                                                       .property( ConfigKey.AUTHENTICATION_ALLOW_NEW_USER )
                                                                       .equals()
                                                                       .value( Boolean.TRUE ),
                                                              "userCanRegister" ) );
                // The note is visible only while the same setting equals FALSE, the reverse of the
                // condition above.
                configActions.add( generator.visibleActionFor( generator.createCondition()
                                                                        .property( ConfigKey.AUTHENTICATION_ALLOW_NEW_USER )
                                                                        .equals()
                                                                        .value( Boolean.FALSE ),
                                                               "product.action.register_disabled" ) );
                break;
            default:
                break;
        }
    }
}
