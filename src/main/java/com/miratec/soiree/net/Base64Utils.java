/*
 * Turns Base64 text into bytes with Android's decoder. Everything up to the first comma is
 * dropped, so text with no comma decodes whole.
 */
package com.miratec.soiree.net;

import android.util.Base64;

public class Base64Utils {

    /**
     * Bytes of a Base64 text; a data URL ("data:image/png;base64,...") gives the bytes after its
     * comma.
     */
    public static byte[] decode(String text) {
        int comma = text.indexOf(',');
        return Base64.decode(comma >= 0 ? text.substring(comma + 1) : text, Base64.DEFAULT);
    }
}
