package com.inet.config.structure.provider;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;

/**
 * Host stand-in: adds to the structure of the configuration GUI (groups, their categories, the property
 * groups of a category, the properties and condition actions of a key) and validates submitted values.
 * Plugins register it with the {@code ServerPluginManager}.
 */
public interface ConfigStructureProvider {

    /**
     * Adds groups.
     * @param groups the groups to add to
     * @param advanced whether advanced settings are shown
     * @param settings the current values
     */
    void addGroupsTo( Set<ConfigGroup> groups, boolean advanced, ConfigStructureSettings settings );

    /**
     * Adds the categories of a group.
     * @param categories the categories to add to
     * @param groupKey the key of the group
     * @param advanced whether advanced settings are shown
     * @param settings the current values
     */
    void addCategoriesTo( Set<ConfigCategory> categories, String groupKey, boolean advanced, ConfigStructureSettings settings );

    /**
     * Returns the icon of a category.
     * @param categoryKey the key of the category
     * @return the icon or null
     */
    URL getCategoryIcon( String categoryKey );

    /**
     * Adds the property groups of a category.
     * @param propertyGroups the property groups to add to
     * @param categoryKey the key of the category
     * @param advanced whether advanced settings are shown
     * @param settings the current values
     */
    void addPropertyGroupsTo( Set<ConfigPropertyGroup> propertyGroups, String categoryKey, boolean advanced, ConfigStructureSettings settings );

    /**
     * Adds the properties of a property group (or of a login method's settings key such as "system.action").
     * @param properties the properties to add to
     * @param propertyGroupKey the key
     * @param advanced whether advanced settings are shown
     * @param settings the current values
     */
    void addPropertiesTo( Set<ConfigProperty> properties, String propertyGroupKey, boolean advanced, ConfigStructureSettings settings );

    /**
     * Adds the condition actions of a category.
     * @param actions the actions to add to
     * @param categoryKey the key
     * @param advanced whether advanced settings are shown
     * @param settings the current values
     */
    void addConditionsTo( List<ConfigConditionAction> actions, String categoryKey, boolean advanced, ConfigStructureSettings settings );

    /**
     * Validates the current values of a category.
     * @param categoryKey the key, null for all
     * @param messages the messages to add to
     * @param actions the condition actions of the category
     * @param settings the current values
     */
    void validate( String categoryKey, ArrayList<ConfigValidationMsg> messages, ArrayList<ConfigConditionAction> actions, ConfigStructureSettings settings );
}
