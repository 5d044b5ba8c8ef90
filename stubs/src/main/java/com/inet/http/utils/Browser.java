package com.inet.http.utils;

/**
 * Host stand-in: the kinds of clients that a {@link UserAgent} tells apart.
 */
public enum Browser
{
    /** Microsoft Edge. */
    Edge,
    /** Google Chrome or Chromium. */
    Chrome,
    /** Mozilla Firefox. */
    Firefox,
    /** Apple Safari. */
    Safari,
    /** A client whose user agent contains "HdMobile". */
    HdMobile,
    /** Any other client. */
    Unknown;
}
