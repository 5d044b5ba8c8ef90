/*
 * Passkey login page: the controller. It switches between login and sign-up, runs the ceremony with the
 * authenticator and then goes to the page the server names.
 */
( function()
{
    'use strict';
    function start()
    {
        var page = document.getElementById( 'passkeys' );
        if( !page )
        {
            return;
        }
        var signup = page.dataset.signup === 'true';
        var title = document.getElementById( 'title' );
        var userline = document.getElementById( 'userline' );
        var username = document.getElementById( 'username' );
        var submit = document.getElementById( 'submit' );
        var toggle = document.getElementById( 'switch' );
        var status = document.getElementById( 'status' );
        var error = document.getElementById( 'error' );

        function show()
        {
            var mode = signup ? 'passkeys.signup.' : 'passkeys.login.';
            title.textContent = PasskeyUtils.msg( mode + 'title' );
            submit.textContent = PasskeyUtils.msg( mode + 'submit' );
            toggle.textContent = PasskeyUtils.msg( mode + 'switch' );
            userline.hidden = !signup;
            document.title = title.textContent;
        }

        function finish( result )
        {
            if( result.error )
            {
                throw new Error( result.error );
            }
            status.textContent = '';
            location.href = result.redirectURL || page.dataset.redirect;
        }

        function run()
        {
            if( signup )
            {
                var name = username.value.trim();
                if( !name )
                {
                    return Promise.reject( new Error( PasskeyUtils.msg( 'passkeys.username.missing' ) ) );
                }
                return PasskeyLogin.signupOptions( page, name ).then( PasskeyFactory.create ).then( function( data )
                {
                    return PasskeyLogin.verify( page, data );
                } ).then( finish );
            }
            return PasskeyLogin.loginOptions( page ).then( PasskeyFactory.get ).then( function( data )
            {
                return PasskeyLogin.verify( page, data );
            } ).then( finish );
        }

        document.getElementById( 'form' ).addEventListener( 'submit', function( event )
        {
            event.preventDefault();
            error.textContent = '';
            status.textContent = PasskeyUtils.msg( 'passkeys.waiting' );
            submit.disabled = true;
            run().catch( function( e )
            {
                status.textContent = '';
                error.textContent = e && e.message ? e.message : String( e );
            } ).then( function()
            {
                submit.disabled = false;
            } );
        } );
        toggle.addEventListener( 'click', function( event )
        {
            event.preventDefault();
            signup = !signup;
            error.textContent = '';
            show();
        } );
        PasskeyLogin.translate( page );
        show();
    }

    if( document.readyState === 'loading' )
    {
        document.addEventListener( 'DOMContentLoaded', start );
    }
    else
    {
        start();
    }
} )();
