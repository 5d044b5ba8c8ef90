package com.inet.authentication.token.server.data;

import com.inet.annotations.JsonData;
import com.inet.authentication.token.api.TokenPermissionGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains all information needed to show a single group of permissions on the client.
 * 
 */
@JsonData
public class TokenPermissionGroupData {

    /**
     * Starts as an empty list so from() can add to it; a group without permissions yields an empty
     * list, not null.
     */
    private List<TokenPermissionData> permissions = new ArrayList<>();

    /**
     * @see com.inet.authentication.token.api.TokenPermissionGroup#getTitle()
     */
    private String title;

    /**
     * @see com.inet.authentication.token.api.TokenPermissionGroup#getExtensionName()
     *      The used Extension Name as Key
     */
    private String key;

    private TokenPermissionGroupData() {
    }

    /**
     * Create the necessary data object to send the description of {@link TokenPermissionGroup} to the client.
     * 
     * @param group the data to get from
     * @return the data as a data object
     */
    public static TokenPermissionGroupData from(TokenPermissionGroup group) {
        // Instances come only from here.
        TokenPermissionGroupData data = new TokenPermissionGroupData();
        data.title = group.getTitle();
        // The extension name doubles as the group key.
        data.key = group.getExtensionName();
        // Keeps the order in which the group returns its permissions.
        group.getPermissions().forEach(permission -> data.permissions.add(TokenPermissionData.from(permission)));
        return data;
    }

}
