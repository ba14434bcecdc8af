/*
 * Writes each string of a set to the Android info log under a caller-chosen tag, after one marker
 * line.
 */
package com.welroza.b;

import android.os.Environment;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

public class DebugLogger{
    private static final String TAG = "DebugLogger";
    private static final String externalPath = Environment.getExternalStorageDirectory().getPath();

    /**
     * Logs every string of the set under the given tag.
     */
    public static void logStrings( String tag, Set<String> strSet ) {
        Log.i(tag, "printStringSet");
        // Order follows the set's iterator, and a null set throws NullPointerException.
        Iterator<String> iterator = strSet.iterator();
        while(iterator.hasNext()) {
            String val = iterator.next();
            Log.i(tag, val);
        }
    }
}
