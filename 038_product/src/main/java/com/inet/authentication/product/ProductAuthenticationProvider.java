/*
 * Adds a login for users whose names and passwords this application manages. It registers under
 * the name "product" with a fixed priority and creates a new login processor for each
 * authentication description. The display name and login icon come from the single
 * ApplicationDescription held by the plugin manager, so both follow the hosting application.
 * applySettings copies only three known keys from the submitted data into a new map.
 */
package com.inet.authentication.product;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.BasicAuthenticationProvider;
import com.inet.config.Configuration;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The AuthenticationProvider for product users they were managed by this application.
 */
class ProductAuthenticationProvider extends BasicAuthenticationProvider implements AuthenticationProvider
{

    public ProductAuthenticationProvider()
    {
    }

    @Override
    public LoginProcessor create( AuthenticationDescription authenticationDescription )
    {
        // Each call builds a separate processor, bound to the description it is given.
        return new ProductLoginProcessor( authenticationDescription );
    }

    @Override
    public String getDisplayName( @Nullable HashMap<String, String> properties )
    {
        ApplicationDescription appDescription =
                ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
        // The application name gets a fixed suffix; for example, an application named "App" is
        // shown as "App Login".
        return appDescription.getApplicationName() + " Login";
    }

    @Override
    public int getPriority()
    {
        return 600;
    }

    @Override
    public String name()
    {
        return "product";
    }

    @Override
    @Nonnull
    public Map<String, String> applySettings( Map<String, String> data, Configuration config )
    {
        // A key that is absent from data still appears in the result, with a null value, because
        // Map.get returns null and HashMap stores that null.
        HashMap<String, String> map = new HashMap<>();
        //only these allowed, other may coming from the client !!!
        map.put( "userCanRegister", data.get( "userCanRegister" ) );
        map.put( "minimumPasswordLength", data.get( "minimumPasswordLength" ) );
        map.put( "minimumPasswordStrength", data.get( "minimumPasswordStrength" ) );
        return map;
    }

    @Override
    @Nonnull
    public AuthenticationDescription getAuthenticationDescription( HashMap<String, String> properties,
                                                                   boolean isApplication,
                                                                   boolean isProxy )
    {
        ApplicationDescription appDescription =
                ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
        // This reads the icon from the application's remote GUI information, not from the
        // provider's own settings.
        URL iconURL = appDescription.getRemoteGuiInformation().getAuthenticationIconURL();
        if( iconURL != null )
        {
            // The caller's properties map is changed in place before the superclass builds the
            // description from it. When there is no icon URL, any existing "icon" entry is left as
            // it was.
            properties.put( "icon", iconURL.toString() );
        }
        // The superclass builds the returned description, so the icon added above is already in
        // the properties it reads.
        return super.getAuthenticationDescription( properties, isApplication, isProxy );
    }

}
