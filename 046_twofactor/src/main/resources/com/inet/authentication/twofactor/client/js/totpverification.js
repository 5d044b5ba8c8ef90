/*
 * Two-factor pages: the TOTP provider (authenticator app). The set-up shows the QR code and key of the new secret;
 * the user types the 6-digit code of the app.
 */
TwoFactorFactory.register( 'totp', TwoFactor.codePart( 'numeric' ) );
