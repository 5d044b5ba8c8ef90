/*
 * Two-factor pages: service method calls, texts and helpers shared by the pages and the provider parts.
 */
( function()
{
    'use strict';
    var TwoFactor = window.TwoFactor = {};

    /* the text of a key of the client messages (window.i18n), or the key */
    TwoFactor.msg = function( key )
    {
        var texts = window.i18n || {};
        return texts[key] !== undefined ? texts[key] : key;
    };

    /* fills the text of every element with a data-i18n attribute below root */
    TwoFactor.translate = function( root )
    {
        var elements = root.querySelectorAll( '[data-i18n]' );
        for( var i = 0; i < elements.length; i++ )
        {
            elements[i].textContent = TwoFactor.msg( elements[i].getAttribute( 'data-i18n' ) );
        }
    };

    /* calls a service method of the module at path with a JSON body; a Promise of the JSON answer */
    TwoFactor.call = function( path, method, data )
    {
        return fetch( path + '?method=' + encodeURIComponent( method ), {
            method: 'POST',
            credentials: 'same-origin',
            headers: { 'Content-Type': 'application/json', 'Accept': 'application/json' },
            body: data === undefined || data === null ? '' : JSON.stringify( data )
        } ).then( function( response )
        {
            return response.text().then( function( text )
            {
                var json = null;
                try
                {
                    json = text ? JSON.parse( text ) : null;
                }
                catch( e )
                {
                    json = null;
                }
                if( !response.ok )
                {
                    throw new Error( json && json.error ? json.error : response.status + ' ' + response.statusText );
                }
                return json;
            } );
        } );
    };

    /* standard Base64 of an ArrayBuffer or byte array (the form the WebAuthn provider stores) */
    TwoFactor.toBase64 = function( buffer )
    {
        var bytes = new Uint8Array( buffer );
        var text = '';
        for( var i = 0; i < bytes.length; i++ )
        {
            text += String.fromCharCode( bytes[i] );
        }
        return btoa( text );
    };

    /* the bytes of a standard Base64 text */
    TwoFactor.fromBase64 = function( text )
    {
        var binary = atob( text );
        var bytes = new Uint8Array( binary.length );
        for( var i = 0; i < binary.length; i++ )
        {
            bytes[i] = binary.charCodeAt( i );
        }
        return bytes;
    };

    /* the UTF-8 bytes of a text, e.g. of a challenge */
    TwoFactor.textBytes = function( text )
    {
        return new TextEncoder().encode( text );
    };

    /* a provider part whose second factor is a code the user types (TOTP app, e-mail) */
    TwoFactor.codePart = function( inputMode )
    {
        function field( ctx )
        {
            var input = document.createElement( 'input' );
            input.type = 'text';
            input.id = 'code';
            input.name = 'code';
            input.autocomplete = 'one-time-code';
            input.inputMode = inputMode;
            input.setAttribute( 'aria-label', TwoFactor.msg( 'twofactor.code' ) );
            input.placeholder = TwoFactor.msg( 'twofactor.code' );
            ctx.area.appendChild( input );
            input.focus();
            return input;
        }
        return {
            prepare: function( ctx )
            {
                ctx.input = field( ctx );
            },
            getCode: function( ctx )
            {
                return Promise.resolve( ctx.input.value.trim() );
            },
            setup: function( ctx, start )
            {
                ctx.input = field( ctx );
            },
            createData: function( ctx, start )
            {
                return Promise.resolve( { data: start.twoFactorData, code: ctx.input.value.trim() } );
            }
        };
    };
} )();
