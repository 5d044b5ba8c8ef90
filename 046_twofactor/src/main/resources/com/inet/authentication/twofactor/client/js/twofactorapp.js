/*
 * The two-factor login page (/login/twofactor): shows the user's settings, asks the chosen one for the second
 * factor ("twofactor.getactiveprovider", "twofactor.verifytwofactor") and continues to the requested page.
 */
document.addEventListener( 'DOMContentLoaded', function()
{
    'use strict';
    var root = document.getElementById( 'twofactor' );
    var select = document.getElementById( 'provider' );
    var area = document.getElementById( 'area' );
    var submit = document.getElementById( 'submit' );
    var error = document.getElementById( 'error' );
    var ctx = null;
    TwoFactor.translate( root );

    function showError( message )
    {
        error.textContent = message || '';
    }

    function load( preferred )
    {
        showError( '' );
        submit.disabled = true;
        TwoFactor.call( root.dataset.path, 'twofactor.getactiveprovider', { preferredProviderId: preferred || null } ).then( function( answer )
        {
            var settings = answer.availableProviders || [];
            select.innerHTML = '';
            settings.forEach( function( setting )
            {
                var option = document.createElement( 'option' );
                option.value = setting.id;
                option.textContent = setting.displayName;
                select.appendChild( option );
            } );
            select.parentNode.hidden = settings.length < 2;
            area.innerHTML = '';
            var active = answer.selectedProvider;
            var part = active ? TwoFactorFactory.get( active.provider ) : null;
            if( !part )
            {
                showError( answer.error || TwoFactor.msg( 'twofactor.error.noprovider' ) );
                return;
            }
            select.value = active.id;
            ctx = { path: root.dataset.path, area: area, setting: active, part: part };
            part.prepare( ctx );
            submit.disabled = false;
            showError( answer.error );
        } ).catch( function( e )
        {
            showError( TwoFactor.msg( 'twofactor.error.failed' ) + ' ' + e.message );
        } );
    }

    function verify()
    {
        if( !ctx )
        {
            return;
        }
        submit.disabled = true;
        showError( '' );
        ctx.part.getCode( ctx ).then( function( code )
        {
            return TwoFactor.call( ctx.path, 'twofactor.verifytwofactor', { id: ctx.setting.id, code: code } );
        } ).then( function( answer )
        {
            if( answer && answer.valid )
            {
                location.href = root.dataset.redirect;
                return;
            }
            showError( TwoFactor.msg( 'twofactor.error.invalid' ) );
            submit.disabled = false;
        } ).catch( function( e )
        {
            showError( e.message );
            submit.disabled = false;
        } );
    }

    select.addEventListener( 'change', function()
    {
        load( select.value );
    } );
    submit.addEventListener( 'click', verify );
    area.addEventListener( 'keydown', function( event )
    {
        if( event.key === 'Enter' )
        {
            verify();
        }
    } );
    load( null );
} );
