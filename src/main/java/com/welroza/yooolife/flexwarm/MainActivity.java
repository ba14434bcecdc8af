/*
 * Builds one array of nine device objects and lists their labels. A tap on an entry makes that
 * device current and starts its scan, and releasing the knob writes the preset temperature to the
 * current device. onCreate starts the bag proximity service and starts and binds the update
 * service. The binder it gets backs the buttons of the new-version dialog. Between onStart and
 * onStop a local receiver handles update notices and the current device's broadcasts, which drive
 * the scan progress, the knob and the status text.
 */
package com.welroza.yooolife.flexwarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welroza.yooolife.flexwarm.Views.CircleProgressView;
import com.welroza.yooolife.flexwarm.Views.KnobsView;
import com.welroza.yooolife.flexwarm.ble.BagDevice;
import com.welroza.yooolife.flexwarm.ble.CoatPart;
import com.welroza.yooolife.flexwarm.ble.FlexwarmDevice;
import com.welroza.yooolife.flexwarm.ble.LeftKneePadDevice;
import com.welroza.yooolife.flexwarm.ble.MenstrualDevice;
import com.welroza.yooolife.flexwarm.ble.PocketDevice;
import com.welroza.yooolife.flexwarm.ble.RightKneePadDevice;
import com.welroza.yooolife.flexwarm.ble.ScarfDevice;
import com.welroza.yooolife.flexwarm.ble.ShoulderDevice;
import com.welroza.yooolife.flexwarm.ble.WaistbeltDevice;

/**
 * Launcher: starts the update check and the bag alarm, lists the device kinds, and drives the
 * chosen device's preset temperature with the knob.
 */
public class MainActivity extends Activity {
    /**
     * Positions in this array match the list rows, because onItemClick indexes it with the clicked
     * position.
     */
    protected FlexwarmDevice[] devices;
    /**
     * Stays null until a row is tapped. The knob callback and the receiver do nothing with device
     * data while it is null.
     */
    protected FlexwarmDevice currentDevice = null;

    protected CircleProgressView scanProgress;
    protected KnobsView knobs;
    protected TextView statusText;

    /**
     * These hold the last temperature and battery values seen, so a broadcast that carries only
     * one of them still shows the other.
     */
    protected int temp = 0;
    protected int batt = 0;
    /**
     * This is only non-null between onServiceConnected and onServiceDisconnected.
     */
    protected UpdateService.UpdateBinder updateBinder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Context app = getApplicationContext();
        devices = new FlexwarmDevice[]{CoatPart.getInstance(app), WaistbeltDevice.getInstance(app),
                ScarfDevice.getInstance(app), ShoulderDevice.getInstance(app), LeftKneePadDevice.getInstance(app),
                RightKneePadDevice.getInstance(app), MenstrualDevice.getInstance(app), PocketDevice.getInstance(app),
                BagDevice.getInstance(app)};
        // labels[i] is devices[i]'s label, so the adapter rows keep the same order as the array.
        String[] labels = new String[devices.length];
        for (int i = 0; i < devices.length; i++) {
            labels[i] = devices[i].getLabel();
        }

        scanProgress = (CircleProgressView) findViewById(R.id.activity_main_progress);
        statusText = (TextView) findViewById(R.id.activity_main_status);
        knobs = (KnobsView) findViewById(R.id.activity_main_knobs);
        // Only onStop acts, so each drag sends one write with the value at release and not one
        // write per step.
        knobs.setCallback(new KnobsView.KnobsCallback() {
            @Override
            public void onStart(int value) {
            }

            @Override
            public void onChange(int value) {
            }

            @Override
            public void onStop(int value) {
                if (currentDevice != null) {
                    // The value is stored on the device object first, and writePresetTemp then
                    // sends what was stored.
                    currentDevice.setPresetTemp(value);
                    currentDevice.writePresetTemp();
                }
            }
        });

        ListView deviceList = (ListView) findViewById(R.id.activity_main_devices);
        deviceList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This replaces the current device, so from now on the receiver accepts only
                // broadcasts that carry this device's label.
                currentDevice = devices[position];
                currentDevice.startLeScan(0);
                // The animation is labelled with the device; a connection notice for this device
                // later calls boost() on it.
                scanProgress.startAnimation(currentDevice.getLabel(), 10000, null);
            }
        });

        // The service is only started here, not bound, so it keeps running apart from this
        // activity.
        startService(new Intent(this, BagProximityService.class));
        Intent update = new Intent(this, UpdateService.class);
        // The service is started before it is bound, so it stays alive after onDestroy unbinds it.
        startService(update);
        bindService(update, updateConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // This is the matching unbind for the bindService call in onCreate.
        unbindService(updateConnection);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered only while the activity is started. LocalBroadcastManager
        // does not queue broadcasts, so any sent while it is stopped are not seen here.
        IntentFilter filter = new IntentFilter("com.welroza.yooolife.flexwarm.UpdateService.BROADCAST_NEW_VERSION");
        filter.addAction("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_CONN_NOTIFY");
        filter.addAction("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_PRESET_TEMP_CHANGED");
        filter.addAction("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_TEMP_CHANGED");
        filter.addAction("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_BATT_CHANGED");
        filter.addAction("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_SUPER_TEMP_CHANGED");
        filter.addAction("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_PRESET_SUPER_TEMP_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onStop();
    }

    /**
     * With no device chosen, type stays 0. Any BagDevice gives 2, whatever its getType() returns.
     */
    public void onHelpClicked(View sender) {
        // 2 for the bag, 1 for an accessory, 0 for clothing.
        int type = 0;
        if (currentDevice instanceof BagDevice) {
            type = 2;
        } else if (currentDevice != null && currentDevice.getType() == 2) {
            type = 1;
        }
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("com.welroza.yooolife.flexwarm.HelpActivity.EXTRA_TYPE", type);
        startActivity(intent);
    }

    public void onMassageClicked(View sender) {
        startActivity(new Intent(this, MassageActivity.class));
    }

    /**
     * The message fills the newVersion format string with the version text. Update passes the url
     * to the binder's downloadApk, and Skip passes the build to setBypassBuild.
     */
    protected void showNewVersion(final int build, String version, final String url) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.newVersion, version))
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateBinder.downloadApk(url);
                    }
                })
                .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateBinder.setBypassBuild(build);
                    }
                })
                .show();
    }

    /**
     * This field is handed to both bindService and unbindService; updateBinder follows its
     * connected state.
     */
    protected ServiceConnection updateConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            updateBinder = (UpdateService.UpdateBinder) binder;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            updateBinder = null;
        }
    };

    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The new-version notice is handled before the device-name filter because it carries
            // no device name.
            String action = intent.getAction();
            if (action.equals("com.welroza.yooolife.flexwarm.UpdateService.BROADCAST_NEW_VERSION")) {
                showNewVersion(intent.getIntExtra("com.welroza.yooolife.flexwarm.UpdateService.EXTRA_BUILD", 0),
                        intent.getStringExtra("com.welroza.yooolife.flexwarm.UpdateService.EXTRA_VERSION"),
                        intent.getStringExtra("com.welroza.yooolife.flexwarm.UpdateService.EXTRA_URL"));
                return;
            }
            // The device broadcasts carry the label of the device that sent them.
            String name = intent.getStringExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_DEVICE_NAME");
            // This drops broadcasts from any device other than the current one, and drops all of
            // them while none is chosen.
            if (currentDevice == null || !currentDevice.getLabel().equals(name)) {
                return;
            }
            if (action.equals("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_CONN_NOTIFY")) {
                // Only a value of 1 boosts; a missing extra reads as 0 and is ignored.
                if (intent.getIntExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_CONN_NOTIFY", 0) == 1) {
                    scanProgress.boost();
                }
            } else if (action.equals("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_PRESET_TEMP_CHANGED")
                    || action.equals("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_PRESET_SUPER_TEMP_CHANGED")) {
                // Preset and super-preset changes both set the knob from the same extra.
                knobs.setProgress(intent.getIntExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_PRESET_TEMP", 0));
            } else {
                // Each update action reads both extras, using the current values as defaults. For
                // example, a battery broadcast with 80 while temp is 36 shows "36°  80%".
                temp = intent.getIntExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_TEMP", temp);
                batt = intent.getIntExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_BATT", batt);
                statusText.setText(temp + "°  " + batt + "%");
            }
        }
    };
}
