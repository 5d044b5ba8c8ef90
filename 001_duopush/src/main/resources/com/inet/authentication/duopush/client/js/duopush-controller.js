/*
 * Two-factor pages: the Duo Push provider. At login the server has pushed a request to the user's phone; the part
 * shows its snippet ("duopush.init"), polls "duopush.poll" until Duo reports the answer and then lets the page log in
 * ("twofactor.verifytwofactor", which asks Duo once more). The set-up shows the activation snippet of the enrolment;
 * on saving it waits until the Duo Mobile app is activated.
 */
( function()
{
    'use strict';
    var INTERVAL = 2000;

    /* a Promise that polls "duopush.poll" until Duo reports success, rejected on an error (e.g. a denied push);
       it stops when the element of the part has left the page */
    function poll( ctx, element )
    {
        return new Promise( function( resolve, reject )
        {
            function next()
            {
                if( !document.body.contains( element ) )
                {
                    return;
                }
                TwoFactor.call( ctx.path, 'duopush.poll' ).then( function( answer )
                {
                    if( answer && answer.success )
                    {
                        resolve( '' );
                    }
                    else
                    {
                        setTimeout( next, INTERVAL );
                    }
                } ).catch( reject );
            }
            next();
        } );
    }

    /* adds a line of text to the area of the part */
    function hint( ctx, key )
    {
        var line = document.createElement( 'p' );
        line.className = 'duopush-status';
        line.textContent = TwoFactor.msg( key );
        ctx.area.appendChild( line );
        return line;
    }

    TwoFactorFactory.register( 'duopush', {
        prepare: function( ctx )
        {
            var snippet = document.createElement( 'div' );
            snippet.className = 'duopush-snippet';
            ctx.area.appendChild( snippet );
            hint( ctx, 'duopush.waiting' );
            ctx.duopush = TwoFactor.call( ctx.path, 'duopush.init' ).then( function( answer )
            {
                snippet.innerHTML = answer && answer.codeSnipped || '';
                return poll( ctx, snippet );
            } );
            // answered (or failed): the page's log-in button goes on by itself and shows the outcome
            var go = function()
            {
                var submit = document.getElementById( 'submit' );
                if( submit && document.body.contains( snippet ) )
                {
                    submit.click();
                }
            };
            ctx.duopush.then( go, go );
        },
        getCode: function( ctx )
        {
            return ctx.duopush;
        },
        setup: function( ctx, start )
        {
            ctx.duopushStatus = hint( ctx, 'duopush.setup.activate' );
        },
        createData: function( ctx, start )
        {
            ctx.duopushStatus.textContent = TwoFactor.msg( 'duopush.setup.waiting' );
            return poll( ctx, ctx.duopushStatus ).then( function()
            {
                return { data: start.twoFactorData, code: '' };
            } );
        }
    } );
} )();
