/*
 * Converts a byte array into Base32 text using the letters A-Z and the digits 2-7, with no '='
 * padding, and an empty array gives an empty string. The loop reads input in groups of five bytes
 * and writes eight characters for each full group. At each stage, prevByte holds the leftover low
 * bits of one byte and joins them with the high bits of the next. If the input ends inside a
 * group, the leftover bits are padded with zeros into one last character and the loop stops.
 */
package com.inet.authentication.twofactor.server.totp;

import javax.annotation.Nonnull;

/**
 * A class for Base32 encoding
 *
 */
public class Base32
{

    /**
     * Alphabet
     */
    private final static char[] ALPHABET = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', //
                                            'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '2', '3', '4', '5', '6', '7'};

    /**
     * Encode binary data to a Base32 String
     *
     * @param bytes the binary data to encode
     * @return the encoded String
     */
    public static String encode(byte @Nonnull [] bytes)
    {
        int i = 0;
        int index;
        int lookup;
        int currByte;
        char digit;
        int nextByte;
        int prevByte = 0;
        // The capacity is ceil(8n/5), which is the exact output length; for one byte it is 12/5 =
        // 2.
        StringBuffer base32 = new StringBuffer((bytes.length * 8 + 4) / 5);

        while (i < bytes.length)
        {
            currByte = bytes[i++] & 0xff;

            index = currByte >> 3;
            digit = ALPHABET[index];
            base32.append(digit);

            prevByte = (currByte & 7) << 2;
            // Example with the single byte 0xFF: the first character is ALPHABET[31] = '7'. The
            // three remaining 1-bits shifted left by two give 28, which is '4', so the output is
            // "74".
            if (i >= bytes.length)
            {
                digit = ALPHABET[prevByte];
                base32.append(digit);
                break;
            }

            currByte = bytes[i++] & 0xff;
            nextByte = prevByte | currByte >> 6;
            digit = ALPHABET[nextByte];
            base32.append(digit);

            lookup = currByte >> 1 & 31;
            digit = ALPHABET[lookup];
            base32.append(digit);

            prevByte = (currByte & 1) << 4;
            if (i >= bytes.length)
            {
                digit = ALPHABET[prevByte];
                base32.append(digit);
                break;
            }

            currByte = bytes[i++] & 0xff;
            nextByte = prevByte | currByte >> 4;
            digit = ALPHABET[nextByte];
            base32.append(digit);

            prevByte = (currByte & 0xf) << 1;
            if (i >= bytes.length)
            {
                digit = ALPHABET[prevByte];
                base32.append(digit);
                break;
            }
            currByte = bytes[i++] & 0xff;
            nextByte = prevByte | currByte >> 7;
            digit = ALPHABET[nextByte];
            base32.append(digit);

            lookup = currByte >> 2 & 31;
            digit = ALPHABET[lookup];
            base32.append(digit);

            prevByte = (currByte & 3) << 3;
            if (i >= bytes.length)
            {
                digit = ALPHABET[prevByte];
                base32.append(digit);
                break;
            }

            currByte = bytes[i++] & 0xff;
            nextByte = prevByte | currByte >> 5;
            digit = ALPHABET[nextByte];
            base32.append(digit);

            lookup = currByte & 31;
            digit = ALPHABET[lookup];
            base32.append(digit);
        }

        return base32.toString();
    }
}
