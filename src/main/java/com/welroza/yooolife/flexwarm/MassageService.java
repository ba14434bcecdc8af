/*
 * Runs a timed massage session through a binder on the device that WaistbeltDevice.getInstance
 * returns in onCreate. startMassage checks the connection and starts a one-second Timer that
 * counts remainingMillis down and broadcasts each new value. stopMassage cancels that Timer, and
 * both methods report state codes through BroadcastHelper. remainingMillis is written by setTime,
 * by the timer thread and by the local timer receiver, so a countdown needs setTime or a device
 * report before startMassage, because it starts at zero.
 */
package com.welroza.yooolife.flexwarm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.welroza.b.BroadcastHelper;
import com.welroza.yooolife.flexwarm.ble.FlexwarmDevice;
import com.welroza.yooolife.flexwarm.ble.WaistbeltDevice;

import java.util.Timer;
import java.util.TimerTask;

public class MassageService extends Service {
    public static final String TAG = MassageService.class.getSimpleName();

    /**
     * Every onBind returns a new binder, so the synchronized methods lock per binder instance and
     * not across clients.
     */
    public class MassageBinder extends Binder {
        public synchronized void startMassage() {
            // Not-connected is checked before the worn check, and each failure returns before any
            // timer or device write.
            if(device == null || !device.isConnected()) {
                BroadcastHelper.sendBroadcast(MassageService.this, MassageService.BROADCAST_STATE_CHANGED, EXTRA_STATE, MASSAGE_STATE_UNCONNECTED);
                return;
            }

            if(!device.hasAllChars()) {
                BroadcastHelper.sendBroadcast(MassageService.this, MassageService.BROADCAST_STATE_CHANGED, EXTRA_STATE, MASSAGE_STATE_USER_NOT_WEARS);
                return;
            }

            // A timer is created only when none exists, so calling startMassage while a session is
            // running keeps the current countdown instead of adding a second ticker.
            if(timer == null) {
                timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // Ticks start one second after scheduling and run on the Timer thread. For
                        // example, 2500 ms becomes 1500 (broadcast), then 500 (broadcast), and the
                        // session then stops because less than a second is left. A value under
                        // 1000 is never decremented.
                        if(remainingMillis >= 1000) {
                            remainingMillis -= 1000;
                            BroadcastHelper.sendBroadcast(MassageService.this, MassageService.BROADCAST_TIME_CHANGED, EXTRA_TIME, remainingMillis);
                            if(remainingMillis < 1000) {
                                stopMassage();
                            }
                        }
                        // Ends the session when the device drops or its massage flag has been
                        // cleared. Cancelling the Timer from inside its own task lets this run
                        // finish and blocks later runs.
                        if(device == null
                                || !device.isConnected() || !device.isMassageOn()) {
                            stopMassage();
                        }
                    }
                }, 1000, 1000);
            }
            // The flag is set before toggleMassage both here and in stopMassage, and the tick's
            // isMassageOn check depends on it to notice a stop.
            device.setMassageOn(true);
            device.toggleMassage();

            BroadcastHelper.sendBroadcast(MassageService.this, MassageService.BROADCAST_STATE_CHANGED, EXTRA_STATE, MASSAGE_STATE_RUNNING);
        }

        public synchronized void stopMassage() {
            // The service is also bound, so stopSelf only ends its started state, and it is
            // destroyed once clients unbind.
            stopSelf();

            device.setMassageOn(false);
            device.toggleMassage();

            if(timer != null) {
                timer.cancel();
                timer = null;
            }

            BroadcastHelper.sendBroadcast(MassageService.this, MassageService.BROADCAST_STATE_CHANGED, EXTRA_STATE, MASSAGE_STATE_STOPPED);
        }

        public void setMode(int mode) {
            if(device != null) {
                device.setMassageStrength(mode);
                device.writeMassageStrength();
            }
        }

        public void setIntensity(int intensity) {
            if(device != null) {
                device.setMassageInterval(intensity);
                device.writeMassageInterval();
            }
        }

        public void setTime(int hours, int minutes, int seconds) {
            // Converts whole seconds to int milliseconds: 1 h 30 min 5 s gives 5405 s, which is
            // 5405000 ms. The total must fit in an int, which is about 596 hours.
            remainingMillis = (hours * 60 * 60 + minutes * 60 + seconds) * 1000;
            device.writeMassageTimer(remainingMillis);
        }

        public int getIntensity() {
            return (device == null)? 0: device.getMassageInterval();
        }

        public int getMode() {
            return (device == null)? 0: device.getMassageStrength();
        }

        public int getHours() {
            // Integer division truncates, so 5405000 ms gives 1 hour here and 90 % 60 = 30 in
            // getMinutes. Leftover seconds are only visible through getRemainingMillis.
            return (remainingMillis / 1000 / 60 / 60);
        }

        public int getMinutes() {
            return ((remainingMillis / 1000 / 60) % 60);
        }

        public int getRemainingMillis() {
            return remainingMillis;
        }

        public boolean isRunning() {
            return (device == null)? false: device.isMassageOn();
        }
    }

    //Message
    public static final String BROADCAST_STATE_CHANGED = "com.welroza.yooolife.flexwarm.MassageService.BROADCAST_STATE_CHANGED";
    public static final String EXTRA_STATE = "com.welroza.yooolife.flexwarm.MassageService.EXTRA_STATE";
    public static final String BROADCAST_TIME_CHANGED = "com.welroza.yooolife.flexwarm.MassageService.BROADCAST_TIME_CHANGED";
    public static final String EXTRA_TIME = "com.welroza.yooolife.flexwarm.MassageService.EXTRA_TIME";

    //states
    public static final int MASSAGE_STATE_STOPPED = 0;
    public static final int MASSAGE_STATE_RUNNING = 1;
    public static final int MASSAGE_STATE_UNCONNECTED = 2;
    public static final int MASSAGE_STATE_USER_NOT_WEARS = 3;

    // Shared with the timer thread; start and stop are synchronized on the binder.
    protected volatile int remainingMillis = 0;
    protected volatile Timer timer = null;
    protected FlexwarmDevice device = null;

    @Override
    public IBinder onBind(Intent intent) {
        return new MassageBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        device = WaistbeltDevice.getInstance(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(timerReceiver, createTimerFilter());
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(timerReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // While a countdown timer exists, the service keeps running after the last unbind;
        // otherwise it is stopped.
        if(timer == null) {
            stopSelf();
        }
        return super.onUnbind(intent);
    }

    //Message
    protected BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Arrives on the main thread and is applied only when the reported name equals this
            // device's label, replacing the local countdown value.
            if(intent.getAction().equals("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_MASSAGE_TIMER_CHANGED")) {
                int millis = intent.getIntExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_MASSAGE_TIMER", 0);
                String addr = intent.getStringExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_DEVICE_NAME");
                if(addr.equals(device.getLabel())) {
                    remainingMillis = millis;
                }
            }
        }
    };

    protected static IntentFilter createTimerFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_MASSAGE_TIMER_CHANGED");
        return filter;
    }
}
