/*
 * Implements time-based one-time passwords with a 20-byte random secret per account. createData
 * creates the secret. showCurrentSettings turns it into an otpauth URI, shown as a QR code plus
 * Base32 text for an authenticator app. validateTwoFactorCode recomputes six-digit codes from the
 * same secret and compares them with the user's input. The secret passes between these methods as
 * an ISO-8859-1 string, which maps each byte to exactly one character, so getBytes gets the
 * original bytes back.
 */
package com.inet.authentication.twofactor.server.totp;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.inet.authentication.twofactor.TwoFactorAuthenticationServerPlugin;
import com.inet.authentication.twofactor.api.TwoFactorProvider;
import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ApplicationDescription;
import com.inet.usersandgroups.api.user.UserAccount;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A TOTP based two factor provider.
 *
 */
public class TotpTwoFactorProvider implements TwoFactorProvider
{
    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "totp";
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public String getDisplayName()
    {
        return TwoFactorAuthenticationServerPlugin.MSG.getMsg("twofactor.totp.displayname");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean available( UserAccount user )
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String createData( GUID account )
    {
        // Twenty bytes form four full 5-byte groups, so the Base32 form is exactly 32 characters
        // with no partial trailing character.
        byte[] data = new byte[20];
        new SecureRandom().nextBytes( data );
        return new String( data, StandardCharsets.ISO_8859_1 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String showCurrentSettings( @Nonnull UserAccount user, String data, boolean editAllowed )
    {
        byte[] secret = data.getBytes( StandardCharsets.ISO_8859_1 );
        String uri = buildUri( user, secret );

        String instruction = TwoFactorAuthenticationServerPlugin.MSG.getMsg( "twofactor.totp.instructions" );
        StringBuilder openCard = new StringBuilder( StringFunctions.encodeHTML( instruction, false ) );
        openCard.append( "<br><br><center><strong>" );
        openCard.append( StringFunctions.encodeHTML( ApplicationDescription.get().getRemoteGuiInformation().getTitle(), false ) );
        openCard.append( " (" );
        openCard.append( StringFunctions.encodeHTML( user.getDisplayName(), false ) );
        openCard.append( ")</strong><br>" );
        openCard.append( "<img src=\"data:image/png;base64," );
        try
        {
            // The 256x256 QR code is rendered to PNG in memory and embedded as a base64 data URL,
            // so the returned HTML needs no separate image request. Any encoding or writing
            // failure is rethrown through ErrorCode.throwAny.
            BitMatrix matrix = new QRCodeWriter().encode( uri, BarcodeFormat.QR_CODE, 256, 256 );
            FastByteArrayOutputStream barcode = new FastByteArrayOutputStream();
            MatrixToImageWriter.writeToStream( matrix, "png", barcode );
            openCard.append( Base64.getEncoder().encodeToString( barcode.toByteArray() ) );
            openCard.append( "\">" );
            openCard.append( "<br>" );
            // The Base32 secret printed under the image lets the user type the key in by hand when
            // scanning is not possible.
            openCard.append( StringFunctions.encodeHTML( Base32.encode( secret ), false ) );
            openCard.append( "</center>" );
        }
        catch( Exception e )
        {
            ErrorCode.throwAny( e );
        }
        return openCard.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean validateTwoFactorCode( String token, String data )
    {
        long now = System.currentTimeMillis();
        byte[] secret = data.getBytes( StandardCharsets.ISO_8859_1 );
        // Accepts the code for the current 30-second step and for the steps just before and after
        // it, which tolerates one step of clock difference. For example, at now = 95000 the steps
        // 3, 2 and 4 are tried (95000, 65000 and 125000 divided by 30000).
        if( Objects.equals( token, generateCode( secret, now ) ) )
        {
            return true;
        }
        if( Objects.equals( token, generateCode( secret, now - 30000 ) ) )
        {
            return true;
        }
        return Objects.equals( token, generateCode( secret, now + 30000 ) );
    }

    private @Nonnull String buildUri( @Nonnull UserAccount user, byte @Nonnull [] secret )
    {
        StringBuilder result = new StringBuilder( "otpauth://totp/" );
        result.append( EncodingFunctions.encodeUrlPath( user.getDisplayName() ) );
        result.append( "?" );
        result.append( "secret=" );
        result.append( Base32.encode( secret ) );

        String issuer = ApplicationDescription.get().getRemoteGuiInformation().getTitle();
        // Any '+' produced by the parameter encoding is rewritten as %20 in the issuer value.
        result.append( "&issuer=" ).append( EncodingFunctions.encodeUrlParameter( issuer ).replace( "+", "%20" ) );
        return result.toString();
    }

    private static String generateCode( byte[] key, long time )
    {
        // The counter is the number of whole 30-second steps since the epoch, written big-endian
        // into eight bytes as the HMAC message.
        long t = time / 30000l;
        byte[] timeFrame = new byte[8];
        timeFrame[0] = (byte)( t >>> 56 );
        timeFrame[1] = (byte)( t >>> 48 );
        timeFrame[2] = (byte)( t >>> 40 );
        timeFrame[3] = (byte)( t >>> 32 );
        timeFrame[4] = (byte)( t >>> 24 );
        timeFrame[5] = (byte)( t >>> 16 );
        timeFrame[6] = (byte)( t >>> 8 );
        timeFrame[7] = (byte)( t >>> 0 );

        try
        {
            SecretKeySpec secretKey = new SecretKeySpec( key, "RAW" );
            Mac mac = Mac.getInstance( "HmacSHA1" );
            mac.init( secretKey );
            byte[] hashedKey = mac.doFinal( timeFrame );

            // Dynamic truncation: the low four bits of the last HMAC byte pick an offset from 0 to
            // 15, and the four bytes starting there form a 31-bit number. Masking the first of
            // them with 0x7f keeps the number non-negative. With the 20-byte SHA-1 result, the
            // highest index read is 18.
            int offset = hashedKey[hashedKey.length - 1] & 0xF;
            int number = ( hashedKey[offset] & 0x7f ) << 24 //
                | ( hashedKey[offset + 1] & 0xff ) << 16 //
                | ( hashedKey[offset + 2] & 0xff ) << 8 //
                | ( hashedKey[offset + 3] & 0xff );

            // Keeps the last six decimal digits and pads with zeros on the left, so 4321 becomes
            // "004321" and every code has exactly six characters.
            number %= 1000000;

            String codeNumber = Integer.toString( number );
            while( codeNumber.length() < 6 )
            {
                codeNumber = "0" + codeNumber;
            }
            return codeNumber;
        }
        catch( Exception e )
        {
            ErrorCode.throwAny( e );
        }
        return null;
    }
}
