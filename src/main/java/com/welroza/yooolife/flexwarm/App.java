/*
 * Application that records itself in the static instance field when constructed and hands itself
 * to AppInitializer in onCreate; services reach its public notificationManager through the
 * application context.
 */
package com.welroza.yooolife.flexwarm;

import android.app.Application;
import android.app.NotificationManager;
import android.os.Handler;

import com.welroza.core.AppInitializer;

public class App extends Application {
    public App() {
        instance = this;
    }

    protected static volatile App instance = null;

    public NotificationManager notificationManager;
    public Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        AppInitializer.getInstance().init(this);
    }
}
