package com.inet.permissions;

import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * Host stand-in: checks the permissions of user accounts. An administrator has every permission; other
 * accounts have those of their {@code user.<name>.permissions} in the start-up file.
 */
public class SystemPermissionChecker
{

    /**
     * Whether an account has at least one of the permissions.
     * @param account the account, may be null
     * @param permissions the permissions
     * @return true if so
     */
    public static boolean hasAnyPermission( UserAccount account, Permission... permissions )
    {
        if( account == null )
        {
            return false;
        }
        if( account.getAccountType() == UserAccountType.Administrator )
        {
            return true;
        }
        for( Permission permission : permissions )
        {
            if( account.getPermissions().contains( permission.getKey() ) )
            {
                return true;
            }
        }
        return false;
    }
}
