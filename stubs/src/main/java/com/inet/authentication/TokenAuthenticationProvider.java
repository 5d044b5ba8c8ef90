package com.inet.authentication;

/**
 * Host stand-in: a provider whose logins are access tokens that users create for their account.
 */
public interface TokenAuthenticationProvider extends AuthenticationProvider
{
}
