/*
 * Sends broadcasts through LocalBroadcastManager, with no extra or with one int extra, so only
 * receivers registered with that manager in this process get them. It also works out from the
 * running process list whether the app is out of the foreground, which callers use to decide
 * whether a notification is worth posting.
 */
package com.welroza.b;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

public class BroadcastHelper{
    /**
     * Every receiver in the app registers through LocalBroadcastManager, so broadcasts go out
     * through it too.
     */
    public static void sendBroadcast( Context context, String action ) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    /**
     * Receivers read the value with getIntExtra under the same extraName and supply their own
     * default for when it is absent.
     */
    public static void sendBroadcast( Context context, String action, String extraName, int value ) {
        Intent intent = new Intent(action);
        intent.putExtra(extraName, value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * True unless the app's own process runs in the foreground.
     */
    public static boolean shouldNotify( Context context ) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses can return null; the loop is then skipped and the method answers
        // true.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if(processes != null) {
            for(ActivityManager.RunningAppProcessInfo process : processes) {
                // The process must be named exactly as the package, so a process named with an
                // added suffix is not matched here.
                if(process.processName.equals(context.getPackageName())) {
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        // No list, or no process with the package's name, counts as background, so callers go
        // ahead and notify.
        return true;
    }
}
