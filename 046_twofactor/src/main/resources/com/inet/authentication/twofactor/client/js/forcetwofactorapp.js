/*
 * The forced set-up page (/login/forcetwofactor): the user, who has no second factor yet, picks a provider
 * ("twofactor.getavailableprovider"), sets it up ("usersandgroups.startnewtwofactor"), verifies its code
 * ("twofactor.verifycode"), saves it ("twofactor.savesetting"), logs in with it ("twofactor.verifytwofactor") and
 * continues to the requested page.
 */
document.addEventListener( 'DOMContentLoaded', function()
{
    'use strict';
    var root = document.getElementById( 'forcetwofactor' );
    var path = root.dataset.path;
    var select = document.getElementById( 'provider' );
    var start = document.getElementById( 'start' );
    var area = document.getElementById( 'area' );
    var save = document.getElementById( 'save' );
    var error = document.getElementById( 'error' );
    var ctx = null;
    TwoFactor.translate( root );

    function showError( message )
    {
        error.textContent = message || '';
    }

    function failed( e )
    {
        showError( TwoFactor.msg( 'twofactor.error.failed' ) + ' ' + e.message );
        save.disabled = false;
    }

    TwoFactor.call( path, 'twofactor.getavailableprovider' ).then( function( answer )
    {
        var providers = ( answer && answer.availableProviders || [] ).filter( function( provider )
        {
            return TwoFactorFactory.get( provider.id );
        } );
        providers.forEach( function( provider )
        {
            var option = document.createElement( 'option' );
            option.value = provider.id;
            option.textContent = provider.displayName;
            select.appendChild( option );
        } );
        start.disabled = providers.length === 0;
        if( providers.length === 0 )
        {
            showError( TwoFactor.msg( 'twofactor.error.noprovider' ) );
        }
    } ).catch( failed );

    start.addEventListener( 'click', function()
    {
        showError( '' );
        save.hidden = true;
        area.innerHTML = '';
        var part = TwoFactorFactory.get( select.value );
        TwoFactor.call( path, 'usersandgroups.startnewtwofactor', { providerKey: select.value } ).then( function( answer )
        {
            if( !answer )
            {
                showError( TwoFactor.msg( 'twofactor.error.noprovider' ) );
                return;
            }
            var snippet = document.createElement( 'div' );
            snippet.className = 'snippet';
            snippet.innerHTML = answer.twoFactorHtmlSnippet || '';
            area.appendChild( snippet );
            ctx = { path: path, area: area, part: part, start: answer };
            part.setup( ctx, answer );
            save.hidden = false;
            save.disabled = false;
        } ).catch( failed );
    } );

    save.addEventListener( 'click', function()
    {
        if( !ctx )
        {
            return;
        }
        showError( '' );
        save.disabled = true;
        var setting = { provider: ctx.start.providerKey };
        var code = null;
        ctx.part.createData( ctx, ctx.start ).then( function( created )
        {
            setting.data = created.data;
            code = created.code;
            return code === null ? { valid: true } : TwoFactor.call( path, 'twofactor.verifycode', { setting: setting, code: code } );
        } ).then( function( answer )
        {
            if( !answer || !answer.valid )
            {
                throw new Error( TwoFactor.msg( 'twofactor.error.invalid' ) );
            }
            return TwoFactor.call( path, 'twofactor.savesetting', { setting: setting } );
        } ).then( function( answer )
        {
            if( !answer || !answer.saved )
            {
                throw new Error( TwoFactor.msg( 'twofactor.error.notsaved' ) );
            }
            ctx.setting = { id: answer.id, provider: setting.provider };
            return code !== null ? code : ctx.part.getCode( ctx );
        } ).then( function( loginCode )
        {
            return TwoFactor.call( path, 'twofactor.verifytwofactor', { id: ctx.setting.id, code: loginCode } );
        } ).then( function( answer )
        {
            if( !answer || !answer.valid )
            {
                throw new Error( TwoFactor.msg( 'twofactor.error.invalid' ) );
            }
            location.href = root.dataset.redirect;
        } ).catch( function( e )
        {
            showError( e.message );
            save.disabled = false;
        } );
    } );
} );
