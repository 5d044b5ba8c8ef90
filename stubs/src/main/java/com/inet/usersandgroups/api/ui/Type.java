package com.inet.usersandgroups.api.ui;

/**
 * Host stand-in: what a panel of the users-and-groups page shows.
 */
public enum Type
{
    /** a user account */
    user,
    /** a group */
    group
}
