/*
 * Adds the windows.protocols selection to the existing "system.action" configuration category and
 * makes it visible only when logintype is "windows". No groups, categories, property groups or
 * validation messages are contributed. The condition and the property are added only for full data
 * when WindowsLoginProcessor reports both Negotiate and NTLM as supported. addConditionsTo and
 * addPropertiesTo use the same guard so that a visibility action and the property it targets
 * appear together; changing one guard alone would break that pairing.
 */
package com.inet.authentication.windows.structure;

import com.inet.authentication.windows.WindowsLoginProcessor;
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
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

public class WindowsConfigStructureProvider extends AbstractStructureProvider
{
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> target, boolean fullData, @Nonnull ConfigStructureSettings settings )
    {
        // no new groups
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> target, @Nonnull String groupKey, boolean fullData, @Nonnull ConfigStructureSettings settings )
    {
        // no new categories
    }

    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        // No categories of its own are added, so there is no category icon to return.
        return null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> target, @Nonnull String categoryKey, boolean fullData, @Nonnull ConfigStructureSettings settings )
    {
        // no new property group
    }

    @SuppressWarnings("null")
    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> target, @Nonnull String categoryKey, boolean fullData, @Nonnull ConfigStructureSettings settings )
    {
        ConditionGenerator generator = new ConditionGenerator();

        // Only the "system.action" category is handled, and any other key leaves target unchanged.
        switch( categoryKey )
        {
            case "system.action":
            {
                // The condition is built on every call for this category, even when the guard
                // below prevents it from being used.
                ConfigCondition showCondition = generator.createCondition().property( "logintype" ).equals().value( "windows" );
                // If only one protocol is supported there is nothing to choose from, so no action
                // is added. This must stay in step with the guard in addPropertiesTo.
                if( fullData && WindowsLoginProcessor.NEGOTIATE_SUPPORTED && WindowsLoginProcessor.NTLM_SUPPORTED )
                {
                    // This ties the visibility of windows.protocols to the logintype condition.
                    target.add( generator.visibleActionFor( showCondition, "windows.protocols" ) );
                }
            }
        }
    }

    @SuppressWarnings("null")
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> target, @Nonnull String propertyGroupKey, boolean fullData, @Nonnull ConfigStructureSettings settings )
    {
        switch( propertyGroupKey )
        {
            case "system.action":
            {
                // This is the same guard as in addConditionsTo, which keeps the property and its
                // visibility action paired.
                if( fullData && WindowsLoginProcessor.NEGOTIATE_SUPPORTED && WindowsLoginProcessor.NTLM_SUPPORTED )
                {
                    List<LocalizedKey> options = new ArrayList<>();
                    // The empty value is labeled "Negotiate + NTLM" and matches the default ""
                    // passed to addSelectTo below. An untouched form therefore stores an empty
                    // string, which applySettings copies unchanged.
                    options.add( new LocalizedKey( "", "Negotiate + NTLM" ) );
                    options.add( new LocalizedKey( "Negotiate", null ) );
                    options.add( new LocalizedKey( "NTLM", null ) );
                    // The stored key is windows.protocols, the only setting that
                    // WindowsAuthenticationProvider.applySettings keeps.
                    addSelectTo( target,
                                 "windows.protocols",
                                 "",
                                 "SimpleText",
                                 settings,
                                 options );
                }
                break;
            }
            // Other property groups receive no properties.
            default:
        }
    }

    @Override
    @SuppressFBWarnings("HARD_CODE_PASSWORD")
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> target, @Nonnull ArrayList<ConfigConditionAction> catchForSave, @Nonnull ConfigStructureSettings settings )
    {
        // no new validation needed
    }

}
