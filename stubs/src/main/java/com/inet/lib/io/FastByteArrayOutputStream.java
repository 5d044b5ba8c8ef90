package com.inet.lib.io;

import java.io.ByteArrayOutputStream;

/**
 * Host stand-in: an output stream that collects the bytes in memory ({@link #toByteArray()}).
 */
public class FastByteArrayOutputStream extends ByteArrayOutputStream
{
}
