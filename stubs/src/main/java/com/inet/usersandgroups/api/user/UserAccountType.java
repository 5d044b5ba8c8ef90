package com.inet.usersandgroups.api.user;

/**
 * Host stand-in: the kind of a user account.
 */
public enum UserAccountType
{
    /** a normal user */
    Standard,
    /** a guest with restricted rights */
    Guest,
    /** an administrator */
    Administrator
}
