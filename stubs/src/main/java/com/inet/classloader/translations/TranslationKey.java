package com.inet.classloader.translations;

/**
 * Host stand-in: the key of a translated text; the plugins in this repository return none.
 */
public class TranslationKey
{
}
