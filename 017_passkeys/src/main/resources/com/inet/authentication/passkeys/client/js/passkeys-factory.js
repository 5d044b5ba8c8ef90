/*
 * Passkeys, part of the remote GUI library: creates a passkey from the sign-up options of the server and signs a
 * login challenge with one (navigator.credentials), giving the JSON that "passkeys.verify" reads.
 */
( function()
{
    'use strict';
    // passkeys-utils.js comes after this file in the library: look it up when used
    function utils()
    {
        return window.PasskeyUtils;
    }

    function failed( e )
    {
        var cancelled = e && ( e.name === 'NotAllowedError' || e.name === 'AbortError' );
        throw new Error( cancelled ? utils().msg( 'passkeys.error.cancelled' )
                                   : utils().msg( 'passkeys.error.failed' ) + ' ' + ( e && e.message ? e.message : e ) );
    }

    function checkSupport()
    {
        if( !window.PublicKeyCredential || !navigator.credentials )
        {
            return Promise.reject( new Error( utils().msg( 'passkeys.error.unsupported' ) ) );
        }
        return Promise.resolve();
    }

    window.PasskeyFactory = {
        /**
         * Creates a passkey (a discoverable credential) from the sign-up options:
         * {challenge, rp:{id,name}, user:{id,name,displayName}, pubKeyCredParams, excludeCredentials}.
         * Gives {rawId, attestationObject, clientDataJSON}.
         */
        create: function( options )
        {
            return checkSupport().then( function()
            {
                return navigator.credentials.create( {
                    publicKey: {
                        challenge: utils().textBytes( options.challenge ),
                        rp: { id: options.rp.id, name: options.rp.name },
                        user: { id: utils().textBytes( options.user.id ), name: options.user.name,
                                displayName: options.user.displayName || options.user.name },
                        pubKeyCredParams: options.pubKeyCredParams.map( function( p )
                        {
                            return { type: p.type, alg: p.alg };
                        } ),
                        excludeCredentials: ( options.excludeCredentials || [] ).map( function( c )
                        {
                            return { type: 'public-key', id: utils().fromBase64( c.id ) };
                        } ),
                        authenticatorSelection: { residentKey: 'required', requireResidentKey: true, userVerification: 'preferred' },
                        attestation: 'none',
                        timeout: 60000
                    }
                } );
            } ).catch( failed ).then( function( credential )
            {
                return {
                    rawId: utils().toBase64( credential.rawId ),
                    attestationObject: utils().toBase64( credential.response.attestationObject ),
                    clientDataJSON: utils().toBase64( credential.response.clientDataJSON )
                };
            } );
        },
        /**
         * Signs the login challenge {challenge, rpId} with a passkey of this site that the user picks.
         * Gives {rawId, authenticatorData, clientDataJSON, signature, userHandle}.
         */
        get: function( options )
        {
            return checkSupport().then( function()
            {
                return navigator.credentials.get( {
                    publicKey: {
                        challenge: utils().textBytes( options.challenge ),
                        rpId: options.rpId,
                        userVerification: 'preferred',
                        timeout: 60000
                    }
                } );
            } ).catch( failed ).then( function( credential )
            {
                var response = credential.response;
                return {
                    rawId: utils().toBase64( credential.rawId ),
                    authenticatorData: utils().toBase64( response.authenticatorData ),
                    clientDataJSON: utils().toBase64( response.clientDataJSON ),
                    signature: utils().toBase64( response.signature ),
                    userHandle: response.userHandle ? utils().toBase64( response.userHandle ) : null
                };
            } );
        }
    };
} )();
