/*
 * Wraps a list of token entries as a field value by serializing them to a JSON string held by the
 * base FieldValue, and rebuilds TokenFieldValueData objects by parsing that string. Each new
 * instance also captures provider keys and permission groups from TokenManager.
 */
package com.inet.authentication.token.usersandgroups.data;

import com.inet.annotations.JsonData;
import com.inet.authentication.token.server.TokenManager;
import com.inet.authentication.token.server.data.TokenPermissionGroupData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Pojo for {@link com.inet.authentication.token.usersandgroups.TokenFieldDefinition}
 */
@JsonData
public class TokenFieldValue extends FieldValue {

    /**
     * Read from TokenManager each time an instance is created, before the constructor body runs.
     */
    private List<LocalizedKey> providers = TokenManager.INSTANCE.getTokenAuthenticationKeys();

    private List<TokenPermissionGroupData> availablePermissions = TokenManager.INSTANCE.getPermissionGroups().stream()
                                                                                 .map(permissionGroup -> TokenPermissionGroupData.from(permissionGroup))
                                                                                 .collect(Collectors.toList());


    /**
     * @param tokens the current created tokens
     */
    public TokenFieldValue( List<TokenFieldValueData> tokens )
    {
        // The JSON text is the only form in which the tokens are kept.
        super( new Json().toJson( tokens ) );
    }

    /**
     * get the current stored tokens
     * @return the tokens
     */
    public List<TokenFieldValueData> getFieldValueData()
    {
        // Parses the stored string on every call; the element class is passed separately because
        // List.class alone carries no element type.
        return new Json( ).fromJson( getValue(), List.class, TokenFieldValueData.class );
    }

}
