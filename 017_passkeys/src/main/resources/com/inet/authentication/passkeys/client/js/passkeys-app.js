/*
 * Passkey login page: the calls to the server. The page posts JSON to the login method's path /login/passkeys with
 * the parameter "passkeys.credentials" (the options of a sign-up or login) or "passkeys.verify" (the passkey's
 * answer); RequestPage is where the server sends the client after the login.
 */
( function()
{
    'use strict';
    window.PasskeyLogin = {
        /**
         * Posts data to the login method and gives the JSON answer.
         * @param page the element of the page, with data-context and data-redirect
         * @param parameter "passkeys.credentials" or "passkeys.verify"
         * @param data the JSON data
         */
        call: function( page, parameter, data )
        {
            var url = page.dataset.context + '/login/passkeys?' + parameter + '&RequestPage=' + encodeURIComponent( page.dataset.redirect );
            return fetch( url, {
                method: 'POST',
                credentials: 'same-origin',
                headers: { 'Content-Type': 'application/json', 'Accept': 'application/json' },
                body: JSON.stringify( data )
            } ).then( function( response )
            {
                return response.text().then( function( text )
                {
                    var json = null;
                    try
                    {
                        json = JSON.parse( text );
                    }
                    catch( e )
                    {
                        // no JSON, see below
                    }
                    if( !response.ok || !json )
                    {
                        throw new Error( PasskeyUtils.msg( 'passkeys.error.server' ) + ' ' + ( json && json.error ? json.error : response.status ) );
                    }
                    return json;
                } );
            } );
        },
        /** Sign-up: the options to create a passkey for a new user name. */
        signupOptions: function( page, userName )
        {
            return PasskeyLogin.call( page, 'passkeys.credentials', { isSignUp: true, userName: userName } );
        },
        /** Login: the challenge to sign with a passkey. */
        loginOptions: function( page )
        {
            return PasskeyLogin.call( page, 'passkeys.credentials', { isSignUp: false } );
        },
        /** Sends the passkey's answer; gives {redirectURL} or, for a refused login, {error, redirectURL}. */
        verify: function( page, data )
        {
            return PasskeyLogin.call( page, 'passkeys.verify', data );
        },
        /** Puts the texts of the message keys (data-i18n) into the elements. */
        translate: function( root )
        {
            var elements = root.querySelectorAll( '[data-i18n]' );
            for( var i = 0; i < elements.length; i++ )
            {
                elements[i].textContent = PasskeyUtils.msg( elements[i].getAttribute( 'data-i18n' ) );
            }
        }
    };
} )();
