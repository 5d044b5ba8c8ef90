package com.inet.authentication;

/**
 * Host stand-in: a provider whose logins come from the operating system or the network (login source "system").
 */
public interface SystemAuthenticationProvider extends AuthenticationProvider
{
}
