package com.inet.plugin.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Host stand-in: the avatar pictures of user accounts, stored as PNG in the binary data of the account.
 */
public class UserAvatar {

    /**
     * The key of the avatar in the binary data of an account.
     */
    public static final String BINARYKEY_USERAVATAR = "useravatar";

    /**
     * Reads a picture and scales it to a PNG of the given size; the part of the picture from the offset on is
     * scaled to fill it.
     * @param in the picture (any format ImageIO reads)
     * @param width the width
     * @param height the height
     * @param x the left offset in the picture
     * @param y the top offset in the picture
     * @return the PNG
     * @throws IOException if the picture can't be read
     */
    public static byte[] createScaledUserImage( InputStream in, int width, int height, int x, int y ) throws IOException {
        BufferedImage source = ImageIO.read( in );
        if( source == null ) {
            throw new IOException( "unknown picture format" );
        }
        BufferedImage scaled = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
        graphics.drawImage( source, 0, 0, width, height, x, y, source.getWidth(), source.getHeight(), null );
        graphics.dispose();
        return toPng( scaled );
    }

    /**
     * Returns the avatar of an account: the stored one, or else a plain grey picture.
     * @param id the account ID
     * @return the PNG
     * @throws IOException if the picture can't be created
     */
    public static byte[] getAvatar( GUID id ) throws IOException {
        byte[] stored = UserManager.getInstance().getBinaryData( id, BINARYKEY_USERAVATAR );
        if( stored != null ) {
            return stored;
        }
        BufferedImage plain = new BufferedImage( 64, 64, BufferedImage.TYPE_INT_RGB );
        Graphics2D graphics = plain.createGraphics();
        graphics.setColor( Color.LIGHT_GRAY );
        graphics.fillRect( 0, 0, 64, 64 );
        graphics.dispose();
        return toPng( plain );
    }

    private static byte[] toPng( BufferedImage image ) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write( image, "png", out );
        return out.toByteArray();
    }
}
