package com.inet.authentication.script.structure;

import com.inet.authentication.script.ExternalFormLoginProcessor;
import com.inet.authentication.script.LoginRedirectException;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.util.StringFunctions;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ExternalLoginStructureProvider extends AbstractStructureProvider
{

    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> configGroups, boolean advanced,
                             @Nonnull ConfigStructureSettings settings )
    {
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> configCategories, @Nonnull String groupKey,
                                 boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        //do nothing
    }

    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        return null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups,
                                     @Nonnull String categoryKey, boolean advanced,
                                     @Nonnull ConfigStructureSettings settings )
    {
        //do nothing
    }

    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> conditions, @Nonnull String categoryKey,
                                 boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // Only "system.action" gets conditions; every other category key is left unchanged.
        ConditionGenerator conditionGenerator = new ConditionGenerator();
        switch( categoryKey )
        {
            case "system.action" :
            {
                // Both settings are hidden unless the login type is "external".
                ConfigCondition isLoginTypeExternal =
                    conditionGenerator.createCondition().property( "logintype" ).equals()
                        .value( "external" );
                conditions.add( conditionGenerator.visibleActionFor( isLoginTypeExternal,
                    "external.loginurl" ) );
                conditions.add( conditionGenerator.visibleActionFor( isLoginTypeExternal,
                    "external.trustall" ) );
                ConfigCondition isHttps =
                    conditionGenerator.createCondition().property( "external.loginurl" )
                        .contains().value( "https://" );
                conditions.add( conditionGenerator.enableActionFor( isHttps,
                    "external.trustall" ) );
                break;
            }
            default :
                break;
        }

    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey,
                                 boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        switch( propertyGroupKey )
        {
            case "system.action" :
            {
                // The same category key as the conditions, so the properties and their visibility
                // rules belong together.
                addTo( configProperties, "external.basicsupport", "Hidden",
                    "", settings );

                addTo( configProperties, "external.loginurl", "SimpleText", "",
                    settings, "https://ScripServer:443/login/login.php" );

                // Default "false", so certificates are checked unless an administrator enables
                // trust-all.
                addTo( configProperties, "external.trustall", "Boolean", "false",
                    settings );
                break;
            }
            default :
                break;
        }

    }

    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> conditions, @Nonnull ConfigStructureSettings settings )
    {
        // The check runs only while external login is selected, so a wrong URL does not block
        // saving other login types.
        if( "system.action".equals( categoryKey )
            && Objects.equals( settings.getValue( "logintype" ), "external" ) )
        {
            checkLoginUrl( settings.getValue( "external.loginurl" ), messages,
                settings );
        }
    }

    /**
     * Check if the link start with http:// or https:/
     *
     * @param url to check
     * @return true if a http or https url
     */
    public static boolean isHttpUrl( String url )
    {
        return url != null && (url.startsWith( "http://" ) || url.startsWith( "https://" ));
    }

    /**
     * check url
     *
     * @param urlText the url of the script
     * @param messages for the check
     * @param settings for translation
     */
    private void checkLoginUrl( String urlText, ArrayList<ConfigValidationMsg> messages,
                                ConfigStructureSettings settings )
    {
        // A URL without an http or https prefix is rejected without any network call.
        if( !isHttpUrl( urlText ) )
        {
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                translate( settings, "external.checkurl" ),
                "external.loginurl" ) );
            return;
        }
        try
        {
            URL actualUrl = new URL( urlText );
            ExternalFormLoginProcessor externalLoginProcessor =
                new ExternalFormLoginProcessor( null, actualUrl,
                    Boolean.parseBoolean( settings.getValue( "external.trustall" ) ) );
            HttpURLConnection[] con = new HttpURLConnection[1];
            try
            {
                // requestLoginPage never returns normally, so the result is decided by which
                // exception it throws.
                externalLoginProcessor.requestLoginPage( con );
            }
            catch( LoginRedirectException ex )
            {
                // A script that answers with a login form is accepted, and the message is a
                // confirmation rather than an error.
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Confirmation,
                    translate( settings, "external.script.formular" ),
                    "external.loginurl" ) );
                return;
            }
            catch( IOException ex )
            {
                // The connection was opened inside requestLoginPage and is read through the array
                // to get the status that caused the IOException.
                int responseCode = con[0].getResponseCode();
                if( responseCode == HttpURLConnection.HTTP_NOT_FOUND )
                {
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                        translate( settings, "external.script.notfound" ),
                        "external.loginurl" ) );
                }
                else if( responseCode == HttpURLConnection.HTTP_UNAUTHORIZED )
                {
                    // 401 is the expected answer from a login script called without credentials,
                    // so no message is added.
                    return;
                }
                else
                {
                    ExternalFormLoginProcessor.LOGGER.debug( ex );
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                        translate( settings, "external.script.nologin", responseCode ),
                        "external.loginurl" ) );
                }
            }
        }
        catch( Throwable ex )
        {
            // Covers a malformed URL and the IllegalStateException raised when the script returns
            // properties without asking for login; the exception text becomes the message.
            ExternalFormLoginProcessor.LOGGER.error( ex );
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                StringFunctions.getUserFriendlyErrorMessage( ex ), "external.loginurl" ) );
        }
    }
}
