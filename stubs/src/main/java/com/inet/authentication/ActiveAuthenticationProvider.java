package com.inet.authentication;

/**
 * Host stand-in: a provider that takes Authorization headers even when no login method of it is configured.
 */
public interface ActiveAuthenticationProvider extends AuthenticationProvider
{
}
