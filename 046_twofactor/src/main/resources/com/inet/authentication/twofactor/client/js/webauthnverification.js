/*
 * Two-factor pages: the WebAuthn provider (security key or the device's authenticator, by navigator.credentials).
 * Set-up creates a credential from the values of the provider's snippet; login signs the challenge of
 * "twofactor.webauthcredentials". The data and the code are JSON with standard Base64 fields.
 */
( function()
{
    'use strict';
    function failed( e )
    {
        throw new Error( TwoFactor.msg( 'twofactor.error.webauthn' ) + ' ' + ( e && e.message ? e.message : e ) );
    }
    TwoFactorFactory.register( 'webauthn', {
        prepare: function( ctx )
        {
            var hint = document.createElement( 'p' );
            hint.textContent = TwoFactor.msg( 'twofactor.webauthn.use' );
            ctx.area.appendChild( hint );
        },
        getCode: function( ctx )
        {
            return TwoFactor.call( ctx.path, 'twofactor.webauthcredentials', { id: ctx.setting.id } ).then( function( credentials )
            {
                if( !credentials )
                {
                    throw new Error( TwoFactor.msg( 'twofactor.error.noprovider' ) );
                }
                return navigator.credentials.get( {
                    publicKey: {
                        challenge: TwoFactor.textBytes( credentials.challenge ),
                        rpId: location.hostname,
                        allowCredentials: [ { type: 'public-key', id: TwoFactor.fromBase64( credentials.credentialId ) } ],
                        userVerification: 'discouraged',
                        timeout: 60000
                    }
                } ).catch( failed );
            } ).then( function( credential )
            {
                var response = credential.response;
                return JSON.stringify( {
                    rawId: TwoFactor.toBase64( credential.rawId ),
                    userHandle: response.userHandle ? TwoFactor.toBase64( response.userHandle ) : null,
                    authenticatorData: TwoFactor.toBase64( response.authenticatorData ),
                    clientDataJSON: TwoFactor.toBase64( response.clientDataJSON ),
                    signature: TwoFactor.toBase64( response.signature )
                } );
            } );
        },
        setup: function( ctx, start )
        {
            var hint = document.createElement( 'p' );
            hint.textContent = TwoFactor.msg( 'twofactor.webauthn.register' );
            ctx.area.appendChild( hint );
        },
        createData: function( ctx, start )
        {
            var values = ctx.area.querySelector( '.twofactor-webauthn' ).dataset;
            return navigator.credentials.create( {
                publicKey: {
                    rp: { id: location.hostname, name: values.app },
                    user: { id: TwoFactor.textBytes( values.userId ), name: values.displayName, displayName: values.displayName },
                    challenge: TwoFactor.textBytes( values.challenge ),
                    pubKeyCredParams: [ { type: 'public-key', alg: -7 }, { type: 'public-key', alg: -257 } ],
                    authenticatorSelection: { userVerification: 'discouraged' },
                    attestation: 'none',
                    timeout: 60000
                }
            } ).catch( failed ).then( function( credential )
            {
                var response = credential.response;
                var data = JSON.stringify( {
                    rawId: TwoFactor.toBase64( credential.rawId ),
                    attestationObject: TwoFactor.toBase64( response.attestationObject ),
                    clientDataJSON: TwoFactor.toBase64( response.clientDataJSON ),
                    transports: response.getTransports ? response.getTransports() : []
                } );
                return { data: data, code: null };
            } );
        }
    } );
} )();
