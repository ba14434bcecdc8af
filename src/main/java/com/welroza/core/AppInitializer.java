package com.welroza.core;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;

import com.welroza.yooolife.flexwarm.App;

public class AppInitializer{
    protected static volatile AppInitializer instance;

    public static synchronized AppInitializer getInstance() {
        if(instance == null) {
            instance = new AppInitializer();
        }
        return instance;
    }

    /**
     * Sets the fields that App declares: the notification manager that BagProximityService posts
     * through, and a handler on the main thread.
     */
    public void init( App app ) {
        app.notificationManager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.handler = new Handler(app.getMainLooper());
    }
}
