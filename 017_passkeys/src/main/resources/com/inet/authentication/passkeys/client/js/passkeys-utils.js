/*
 * Passkeys, part of the remote GUI library: helpers for WebAuthn values. The server reads binary values in standard
 * Base64 (not base64url) and takes a challenge or user id as the bytes of its text.
 */
( function()
{
    'use strict';
    window.PasskeyUtils = {
        /** Standard Base64 of an ArrayBuffer (or view). */
        toBase64: function( buffer )
        {
            var bytes = new Uint8Array( buffer.buffer ? buffer.buffer.slice( buffer.byteOffset, buffer.byteOffset + buffer.byteLength ) : buffer );
            var text = '';
            for( var i = 0; i < bytes.length; i++ )
            {
                text += String.fromCharCode( bytes[i] );
            }
            return btoa( text );
        },
        /** The bytes of a Base64 (standard or base64url) text. */
        fromBase64: function( text )
        {
            var plain = atob( text.replace( /-/g, '+' ).replace( /_/g, '/' ) );
            var bytes = new Uint8Array( plain.length );
            for( var i = 0; i < plain.length; i++ )
            {
                bytes[i] = plain.charCodeAt( i );
            }
            return bytes;
        },
        /** The UTF-8 bytes of a text. */
        textBytes: function( text )
        {
            return new TextEncoder().encode( text );
        },
        /** The text of a message key (window.i18n), the key itself if there is none. */
        msg: function( key )
        {
            return ( window.i18n && window.i18n[key] ) || key;
        }
    };
} )();
