package com.inet.authentication.product;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.BasicAuthenticationProvider;
import com.inet.config.Configuration;
import com.inet.plugin.ApplicationDescription;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provider for the Product authentication
 */
class ProductAuthenticationProvider extends BasicAuthenticationProvider implements AuthenticationProvider
{

    public ProductAuthenticationProvider()
    {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LoginProcessor create( AuthenticationDescription description )
    {
        // A new processor is made for every call, because each one stores the login id of a single
        // attempt.
        return new ProductLoginProcessor( description );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName( @Nullable Map<String, String> properties )
    {
        // The display name follows the application name, so an application named "X" shows "X
        // Login"; the properties are not consulted.
        return ApplicationDescription.get().getApplicationName() + " Login";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return 600;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String name()
    {
        // Kept equal to the login source "product" that ProductLoginProcessor returns and uses for
        // its account lookups.
        return "product";
    }

    /**
     * Applies all supported properties from the given client properties to the configuration.
     * 
     * @param clientProperties properties to write into the config provided by client side
     * @param configuration configuration configuration to write into
     * @param modifiableInConfig original modifiable list of properties of clientProperties which already existing in configuration.
     * @return the configuration properties as map which should be added to other configurations if that key is not found in moduleConfiguration
     */
    @Override
    public @Nonnull Map<String, String> applySettings( Map<String, String> clientProperties,
                                                       Configuration configuration,
                                                       @Nonnull List<Map<String, String>> modifiableInConfig )
    {
        // Only these three keys are returned. A key absent from clientProperties is put with a
        // null value. Neither configuration nor modifiableInConfig is read or changed here.
        HashMap<String, String> uppdated = new HashMap<>();
        uppdated.put( "userCanRegister",
                      clientProperties.get( "userCanRegister" ) );

        uppdated.put( "minimumPasswordLength",
                      clientProperties.get( "minimumPasswordLength" ) );

        uppdated.put( "minimumPasswordStrength",
                      clientProperties.get( "minimumPasswordStrength" ) );
        return uppdated;
    }


    @Override
    public @Nonnull AuthenticationDescription getAuthenticationDescription( Map<String, String> properties,
                                                                            boolean isApplication,
                                                                            boolean isProxy )
    {
        // The icon entry is written into the caller's map before delegating, so that map must be
        // mutable and keeps the entry afterwards. Without an icon URL, any existing "icon" entry
        // stays as it is.
        URL authenticationIconURL = ApplicationDescription.get().getRemoteGuiInformation().getAuthenticationIconURL();
        if (authenticationIconURL != null) {
            properties.put( "icon", authenticationIconURL.toString() );
        }
        return super.getAuthenticationDescription( properties, isApplication, isProxy );
    }

}
