package com.welroza.b;

public class StringUtils{
    public static boolean isEqual( String a, String b ) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * An advertised device name against a profile name; a null name matches nothing.
     */
    public static boolean matches( String name, String pattern ) {
        return name != null && name.equals(pattern);
    }
}
