package com.inet.authentication;

import java.util.Set;

/**
 * Host stand-in: a login processor that knows the roles (groups) of the logged in user.
 */
public interface LoginRoles
{

    /**
     * Returns the roles of the logged in user.
     * @return the roles
     */
    Set<String> getRoles();
}
