/*
 * Reports whether a thread exists and is still alive; null counts as not running.
 */
package com.welroza.b;

public class ThreadUtils{
    public static final String TAG = "ThreadUtils";

    public static boolean isRunning( Thread thread ) {
        return thread != null && thread.isAlive();
    }
}
