/*
 * Describes the configuration screen for the "product.action" category, and for no other category.
 * It adds a note and three properties there and checks that the minimum password length is not
 * negative. It also adds conditions: the registration flag is enabled only when new users are
 * allowed globally, and the password fields only when that is true and the flag is set. The note
 * is shown only when global registration is off. It adds no groups, categories or property groups
 * and no category icon.
 */
package com.inet.authentication.product.structure;

import com.inet.authentication.AuthenticationDescription;
import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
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
 * Provide the structure of the config section.
 */
public class ProductStructureProvider extends AbstractStructureProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> result, boolean advanced, @Nonnull ConfigStructureSettings configStructureSetting )
    {
        // nothing to add
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> result,
                                 @Nonnull String groupkey,
                                 boolean advanced,
                                 @Nonnull ConfigStructureSettings configStructureSetting )
    {
        // nothing to add
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        // No category key gets an icon.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> result,
                                     @Nonnull String categoryKey,
                                     boolean advanced,
                                     @Nonnull ConfigStructureSettings configStructureSetting )
    {
        // nothing to add
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> result,
                                 @Nonnull String categoryKey,
                                 boolean advanced,
                                 @Nonnull ConfigStructureSettings configStructureSetting )
    {
        // Only "product.action" adds properties; any other key leaves the result unchanged.
        switch( categoryKey )
        {
            case "product.action":
            {
                // The sort value comes from the set's current size. It is 0 when the set is empty
                // and 300 when three properties are already present. The note's label and text are
                // both translated here.
                result.add( new ConfigProperty( result.size() * 100, "product.action.register_disabled", "KeyLabel",
                                                translate( configStructureSetting, "label.note" ),
                                                translate( configStructureSetting, "product.action.register_disabled" ),
                                                null, null ) );

                // This is a Boolean property whose default is "true".
                addTo( result, "userCanRegister", "Boolean", "true",
                       configStructureSetting );
                // This is a FixNumber property with the default "8". Its lower bound is checked in
                // validate.
                addTo( result, "minimumPasswordLength", "FixNumber", "8",
                       configStructureSetting );
                // The option list starts empty and is filled in the step below, after addSelectTo
                // has been given it.
                ArrayList<LocalizedKey> values = new ArrayList<>();
                addSelectTo( result, "minimumPasswordStrength", "weak", "SimpleText",
                             configStructureSetting, values );
                // Each strength value becomes an option whose label is translated from
                // "password.strength." plus the value. For example, the default "weak" is
                // translated from "password.strength.weak".
                Arrays.asList( AuthenticationDescription.PASSWORD_MINIMUM_STRENGTH_VALUES )
                        .forEach( key -> values.add( new LocalizedKey( key, translate( configStructureSetting, "password.strength." + key ) ) ) );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nullable String categoryKey,
                          @Nonnull ArrayList<ConfigValidationMsg> result,
                          @Nonnull ArrayList<ConfigConditionAction> configConditionActions,
                          @Nonnull ConfigStructureSettings configStructureSettings )
    {
        // A null category means everything is validated, so this category is checked as well.
        if( categoryKey == null || "product.action".equals( categoryKey ) )
        {
            // A null result skips the check.
            Integer minLength = configStructureSettings.getChangedValue( "minimumPasswordLength", Integer.class );
            // Zero is accepted and -1 is rejected. The message is attached to the
            // minimumPasswordLength field.
            if( minLength != null && minLength.intValue() < 0 )
            {
                result.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                     translate( configStructureSettings, "password.length.tooShort" ),
                                                     "minimumPasswordLength" ) );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addConditionsTo( List<ConfigConditionAction> conditions,
                                 String key,
                                 boolean isFull,
                                 ConfigStructureSettings configStructureSettings )
    {
        // Only "product.action" adds conditions. A null key throws NullPointerException, because
        // switching on a null String does.
        switch( key )
        {
            case "product.action":
            {
                ConditionGenerator conditionGen = new ConditionGenerator();
                // The registration flag can be edited only while the global allow-new-user setting
                // is true.
                ConfigCondition regEnabled = conditionGen.createCondition().property( ConfigKey.AUTHENTICATION_ALLOW_NEW_USER )
                        .equals().value( Boolean.TRUE );
                conditions.add( conditionGen.enableActionFor( regEnabled, "userCanRegister" ) );

                ConfigCondition userCanRegister = conditionGen.createCondition().property( "userCanRegister" )
                        .equals().value( Boolean.TRUE );
                // Both conditions must hold. For example, if global registration is true but
                // userCanRegister is false, the length and strength fields are disabled.
                ConfigCondition showPWLength = conditionGen.createCondition().and( new ConfigCondition[]{ regEnabled, userCanRegister } );
                conditions.add( conditionGen.enableActionFor( showPWLength, "minimumPasswordLength" ) );
                conditions.add( conditionGen.enableActionFor( showPWLength, "minimumPasswordStrength" ) );

                // When global registration is false, the registration flag is disabled and the
                // note explaining this is made visible instead.
                conditions.add( conditionGen.visibleActionFor(
                        conditionGen.createCondition().property( ConfigKey.AUTHENTICATION_ALLOW_NEW_USER ).equals().value( Boolean.FALSE ),
                        "product.action.register_disabled" ) );
            }
            // Without this break, any case added below would also run for "product.action".
            break;
        }
    }
}
