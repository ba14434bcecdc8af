/*
 * Converts a byte to an int, either unsigned from 0 to 255 or with its sign.
 */
package com.welroza.b;

public class ByteUtils{
    public static final String TAG = "ByteUtils";

    public static int toUnsigned( byte value ) {
        return value & 0xFF;
    }

    public static int toSigned( byte value ) {
        return value; // Byte : -128 ~ 127
    }
}
