/*
 * Adds the "product" options to the configuration structure. Only property group "product.action"
 * receives properties: a note label and a Boolean userCanRegister with default "true". Condition
 * actions tie both to ConfigKey.AUTHENTICATION_ALLOW_NEW_USER, enabling userCanRegister when new
 * users are allowed and showing the note when they are not. Groups, categories, category icons,
 * property groups and validation contribute nothing, and the icon lookup returns null.
 */
package com.inet.authentication.product.structure;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ProductConfigStructureProvider extends AbstractStructureProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced,
                             @Nonnull ConfigStructureSettings settings )
    {
        // nothing to do

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupId, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        // nothing to do

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getCategoryIcon( @Nonnull String categoryId )
    {
        // nothing to do
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups, @Nonnull String categoryID,
                                     boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // nothing to do

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupID,
                                 boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // Any other property group ID leaves the set unchanged.
        switch( propertyGroupID )
        {
            case "product.action":
                // The order value is the current set size times 100, e.g. 0 for an empty set or
                // 200 when two properties are already present.
                configProperties.add( new ConfigProperty( configProperties.size() * 100,
                                                          "product.action.register_disabled", "KeyLabel",
                                                          translate( settings, "label.note" ),
                                                          translate( settings, "product.action.register_disabled" ),
                                                          null, null ) );
                // This is the same key that the authentication provider's applySettings keeps.
                addTo( configProperties, "userCanRegister", "Boolean", "true", settings );
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nullable String propertyGroupID, @Nonnull ArrayList<ConfigValidationMsg> errorMessageList,
                          @Nonnull ArrayList<ConfigConditionAction> actionList, @Nonnull ConfigStructureSettings settings )
    {
        // nothing to do

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addConditionsTo( List<ConfigConditionAction> actionList, String categoryID, boolean advanced,
                                 ConfigStructureSettings settings )
    {
        // Conditions are added only for category ID "product.action"; every other ID adds none.
        switch( categoryID )
        {
            case "product.action":
                // One generator builds both conditions below.
                ConditionGenerator generator = new ConditionGenerator();
                // userCanRegister is enabled only while allowing new users equals TRUE.
                actionList.add( generator.enableActionFor( generator.createCondition().property( ConfigKey.AUTHENTICATION_ALLOW_NEW_USER ).equals().value( Boolean.TRUE ), "userCanRegister" ) );
                // This tests the opposite value of the same key, so the note about disabled
                // registration shows when new users are not allowed.
                actionList.add( generator.visibleActionFor( generator.createCondition().property( ConfigKey.AUTHENTICATION_ALLOW_NEW_USER ).equals().value( Boolean.FALSE ), "product.action.register_disabled" ) );
                break;
        }

    }

}
