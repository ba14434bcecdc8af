/*
 * Bound service that turns bag connection and distance broadcasts into a safe, out-of-range or
 * alarm state and drives the alerts for that state. Its local receiver maps connection results and
 * distance readings onto setState and setDistance. On each change into a state other than 3,
 * setState may post a status-bar notification; it then updates sound and vibration through
 * updatePlayback and rebroadcasts the new state. The alert level and the sound and vibration
 * switches are loaded from private SharedPreferences in onCreate and written back by their
 * setters. Clients make all these calls through ProximityBinder, which forwards each one to this
 * service instance.
 */
package com.welroza.yooolife.flexwarm;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.welroza.b.BroadcastHelper;

public class BagProximityService extends Service {
    /**
     * Used as the SharedPreferences file name, so the stored settings are keyed by this class's
     * simple name.
     */
    public static final String PREFS_NAME = BagProximityService.class.getSimpleName();

    protected SharedPreferences prefs;
    /**
     * One editor is shared by every setter; each setter puts a single value and commits it
     * synchronously.
     */
    protected SharedPreferences.Editor prefsEditor;

    protected App app;

    //状态: 3为安全范围内, 4为超出安全范围, 5为报警
    protected int state = 3;
    /**
     * Last distance passed to setDistance; a connection result of -5 sets it to 100.
     */
    protected int distance = 0;
    /**
     * Chooses the threshold in getAlertDistance and is persisted under the "AlertLevel" key.
     */
    protected int alertLevel = 0;

    protected boolean soundEnabled = false;
    protected boolean shakeEnabled = false;

    protected MediaPlayer player = null;
    protected Vibrator vibrator;

    @Override
    public void onCreate() {
        super.onCreate();

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        app = ((App) getApplicationContext());
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        prefsEditor = prefs.edit();

        // On first run the defaults apply: level 1, which gives 75 from getAlertDistance, with
        // sound and vibration both enabled.
        alertLevel = prefs.getInt("AlertLevel", 1);  //报警距离级别
        soundEnabled = prefs.getBoolean("EnableSound", true); //声音报警是否可用
        shakeEnabled = prefs.getBoolean("EnableShake", true); //震动报警是否可用

        // The receiver stays registered until onDestroy, so the state follows device broadcasts
        // only while this service exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, createIntentFilter());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ProximityBinder, but every one of them forwards to this same
        // service instance.
        return new ProximityBinder();
    }

    @Override
    public void onDestroy() {
        // Stops and frees any looping warning sound so it does not keep playing after the service
        // is gone.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        vibrator.cancel();

        //注销广播接收者
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    //构建广播接收者的接收广播的Filter
    protected static IntentFilter createIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        //设备连接状态的action
        filter.addAction("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_CONN_NOTIFY");
        //BagDevice距离变化的action
        filter.addAction("com.welroza.yooolife.flexwarm.Devices.BagDevice.BROADCAST_DISTANCE_CHANGED");
        return filter;
    }

    //设置警告级别, 并记录到SharedPreferences
    public void setAlertLevel(int alertLevel) {
        this.alertLevel = alertLevel;

        prefsEditor.putInt("AlertLevel", alertLevel);
        // The new level only affects the state when the next distance broadcast arrives, because
        // getAlertDistance is read there.
        prefsEditor.commit();
    }

    //设置是否开启声音警告, 并记录到SharedPreferences
    public void setSoundEnabled(boolean enable) {
        soundEnabled = enable;

        prefsEditor.putBoolean("EnableSound", enable);
        prefsEditor.commit();

        updatePlayback();
    }

    //设置状态, 状态改变时, 会发送一个状态改变的广播, 如果不在安全范围内, 则弹出状态栏通知
    public void setState(int newState) {
        // A repeated state is ignored, so it triggers no notification, playback change or
        // broadcast.
        if (state == newState) return;
        //如果不在安全范围内, 则弹出状态栏通知
        if (newState != 3) {
            // The notification appears on every change into state 4 or 5, including a change from
            // 4 to 5, provided BroadcastHelper.shouldNotify allows it.
            if (BroadcastHelper.shouldNotify(this)) {
                showOutOfRangeNotification();
            }
        }

        // The state is stored before updatePlayback runs, because updatePlayback reads it to
        // decide whether sound and vibration should run.
        state = newState;
        updatePlayback();
        //状态改变, 发送一个状态改变的广播
        BroadcastHelper.sendBroadcast(this, "com.welroza.yooolife.flexwarm.ProximityService.BROADCAST_STATE_CHANGED",
                "com.welroza.yooolife.flexwarm.ProximityService.EXTRA_STATE", state);
    }

    //是否开启震动警告
    public void setShakeEnabled(boolean enable) {
        shakeEnabled = enable;

        prefsEditor.putBoolean("EnableShake", enable);
        prefsEditor.commit();

        updatePlayback();
    }

    public boolean isAlarmActive() {
        // Only state 5 counts as the alarm; the out-of-range state 4 returns false here even
        // though it also sounds and vibrates.
        return state == 5;
    }

    //设置距离, 设置完距离之后会发送一个距离改变的广播
    public void setDistance(int newDistance) {
        distance = newDistance;

        BroadcastHelper.sendBroadcast(this, "com.welroza.yooolife.flexwarm.ProximityService.BROADCAST_DISTANCE_CHANGED",
                "com.welroza.yooolife.flexwarm.ProximityService.EXTRA_DISTANCE", distance);
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public boolean isShakeEnabled() {
        return shakeEnabled;
    }

    //警告距离的级别
    public int getAlertLevel() {
        return alertLevel;
    }

    //根据警告级别返回实际警告距离
    public int getAlertDistance() {
        // Level 0 gives 60, level 1 gives 75, and any other value, including a negative one, gives
        // 90.
        switch (alertLevel) {
            case 0:
                return 60;
            case 1:
                return 75;
            default:
                return 90;
        }
    }

    //根据警告状态和是否开启声音警告控制声音警告
    protected void updatePlayback() {
        // Both state 4 and state 5 count as alerting. The player is created only when none exists,
        // so repeated calls while alerting do not restart the sound.
        if (state != 3 && soundEnabled) {
            if (player == null) {
                player = MediaPlayer.create(this, R.raw.warn);
                player.setLooping(true);
                player.start();
            }
        } else {
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
        }
        //根据警告状态和是否开启震动警告控制震动
        if (state != 3 && shakeEnabled) {
            // The pattern waits 500 ms and then vibrates for 500 ms; repeat index 0 loops it from
            // the start until cancel is called.
            vibrator.vibrate(new long[]{500, 500}, 0);
        } else {
            vibrator.cancel();
        }
    }

    //弹出状态栏通知
    public void showOutOfRangeNotification() {
        // The fixed id 0 passed to notify makes each new notification replace the previous one
        // instead of stacking.
        final Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(largeIcon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.bagOutOfSafeRange))
                .setAutoCancel(true);
        final Intent resultIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT reuses the pending
        // intent with request code 0.
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        // The application's notificationManager must be non-null before the state first leaves 3.
        app.notificationManager.notify(0, builder.getNotification());
    }
    //通过server的binder通信
    public class ProximityBinder extends Binder {
        /**
         * Every method delegates to the enclosing service, so binder clients get the same
         * persistence, playback and broadcasts as direct calls.
         */
        public void setAlertLevel(int alertLevel) {
            BagProximityService.this.setAlertLevel(alertLevel);
        }

        public void setSoundEnabled(boolean enable) {
            BagProximityService.this.setSoundEnabled(enable);
        }

        public void setState(int state) {
            BagProximityService.this.setState(state);
        }

        public void setShakeEnabled(boolean enable) {
            BagProximityService.this.setShakeEnabled(enable);
        }

        public boolean isAlarmActive() {
            return BagProximityService.this.isAlarmActive();
        }

        public boolean isSoundEnabled() {
            return BagProximityService.this.isSoundEnabled();
        }

        public boolean isShakeEnabled() {
            return BagProximityService.this.isShakeEnabled();
        }

        public int getAlertLevel() {
            return BagProximityService.this.getAlertLevel();
        }

        public int getAlertDistance() {
            return BagProximityService.this.getAlertDistance();
        }
    }

    //接收广播, 服务接收广播的类
    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //设备连接状态的广播
            if (action.equals("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_CONN_NOTIFY")) {
                // A missing result defaults to -1, which matches no case below and leaves the
                // state unchanged.
                int connResult = intent.getIntExtra(
                        "com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_CONN_NOTIFY", -1);

                String deviceName = intent.getStringExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_DEVICE_NAME");
                // Connection notices for any device name other than this one are ignored.
                if (deviceName.equals("smart-bag")) {
                    // Results 0 and 1 restore the safe state; -5 raises the alarm and reports
                    // distance 100; any other result changes nothing.
                    switch (connResult) {
                        case 0:
                        case 1:
                            //设置为安全范围内
                            setState(3);
                            break;
                        case -5:
                            //设置为报警状态
                            setState(5);
                            //设置距离
                            setDistance(100);
                            break;
                    }
                }
                //距离改变
            } else if (action.equals("com.welroza.yooolife.flexwarm.Devices.BagDevice.BROADCAST_DISTANCE_CHANGED")) {
                //获取从BagDevice发的广播中得到距离
                int distance = intent.getIntExtra("com.welroza.yooolife.flexwarm.Devices.BagDevice.EXTRA_DISTANCE", 0);
                //如果距离大于警告距离并且状态不是超出安全范围, 则设置为超出安全范围
                if (distance > getAlertDistance() && state != 4) {
                    // Example with level 1 (threshold 75): a reading of 80 while in state 3 or 5
                    // moves the state to 4.
                    setState(4);
                    //如果得到的距离小于等于警告距离且状态是超出安全范围, 则设置为安全范围内
                } else if (distance <= getAlertDistance() && state == 4) {
                    // A reading of 70 returns the state to 3 only from state 4. In the alarm state
                    // 5, a close reading keeps the alarm until a connection result of 0 or 1 or a
                    // reading over the threshold arrives.
                    setState(3);
                }
                //设置距离
                setDistance(distance);
            }
        }
    };
}
