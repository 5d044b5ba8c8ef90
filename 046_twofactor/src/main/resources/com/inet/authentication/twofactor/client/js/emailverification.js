/*
 * Two-factor pages: the e-mail provider. Choosing it (login) or starting it (set-up) sends the security code by
 * mail; the user types it.
 */
TwoFactorFactory.register( 'email', TwoFactor.codePart( 'text' ) );
