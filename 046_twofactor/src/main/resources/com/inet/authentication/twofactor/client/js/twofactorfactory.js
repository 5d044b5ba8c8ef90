/*
 * Two-factor pages: the registry of the provider parts. Each provider (by its extension name: totp, email,
 * webauthn) registers an object with
 *   prepare( ctx )           shows what the login with an existing setting needs (a code field, a hint);
 *   getCode( ctx )           a Promise of the code for "twofactor.verifytwofactor" (typed code or signed assertion);
 *   setup( ctx, start )      shows what setting up a new setting needs (after "usersandgroups.startnewtwofactor");
 *   createData( ctx, start ) a Promise of { data, code }: the data of the new setting and the code that verifies it
 *                            (null if the provider verifies only at login, as WebAuthn does).
 * ctx: { path: the module path for service methods, area: the element of the provider, setting: { id, provider } }.
 */
( function()
{
    'use strict';
    var parts = {};
    window.TwoFactorFactory = {
        register: function( name, part )
        {
            parts[name] = part;
        },
        get: function( name )
        {
            return parts[name] || null;
        }
    };
} )();
