package com.inet.authentication.token.server.data;

import com.inet.annotations.JsonData;
import com.inet.authentication.token.api.TokenPermission;

import java.util.List;

/**
 * Contains all information needed to show a single permission on the client.
 * 
 */
@JsonData
public class TokenPermissionData {

    /**
     * @see com.inet.authentication.token.api.TokenPermission#getPermissionKey()
     */
    private String key;

    /**
     * @see com.inet.authentication.token.api.TokenPermission#getTitle()
     */
    private String title;

    /**
     * @see com.inet.authentication.token.api.TokenPermission#getDescription()
     */
    private String description;

    /**
     * @see com.inet.authentication.token.api.TokenPermission#getAllowedPaths()
     */
    private List<String> paths;

    /**
     * Instances come only from from(TokenPermission).
     */
    private TokenPermissionData() {
    }

    /**
     * Create the data object necessary to send the description of {@link TokenPermission} to the client.
     * 
     * @param permission to get the data from
     * @return the data object
     */
    public static TokenPermissionData from(TokenPermission permission) {
        // Copies the values returned at call time into a fresh object; the key comes from
        // getPermissionKey.
        TokenPermissionData data = new TokenPermissionData();
        data.key = permission.getPermissionKey();
        data.title = permission.getTitle();
        data.description = permission.getDescription();
        // Holds the list returned by getAllowedPaths.
        data.paths = permission.getAllowedPaths();
        return data;
    }
}
