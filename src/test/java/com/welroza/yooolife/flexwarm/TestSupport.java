/*
 * Shared test helpers. reset clears the static state that Robolectric carries from test to test.
 * waitFor polls a condition while moving both the main looper and real time. record and values
 * capture local broadcasts and pull int extras out of them. reset also replaces the
 * LocalBroadcastManager, which drops receivers made by record, so tests call record after reset.
 */
package com.welroza.yooolife.flexwarm;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.welroza.b.LocationHelper;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public final class TestSupport {
    /**
     * Each listed class needs a static field named instance, or the reflection in reset throws; a
     * device class left off this list keeps its singleton, and its application, into the next
     * test.
     */
    private static final Class<?>[] SINGLETONS = {CoatPart.class, WaistbeltDevice.class, ScarfDevice.class,
            ShoulderDevice.class, LeftKneePadDevice.class, RightKneePadDevice.class, MenstrualDevice.class,
            PocketDevice.class, BagDevice.class, LocationHelper.class};

    private TestSupport() {
    }

    /**
     * Robolectric keeps static fields from test to test: stops the devices of the last test and drops
     * the singletons that hold its application.
     */
    public static void reset() {
        for (Class<?> c : SINGLETONS) {
            Object instance = ReflectionHelpers.getStaticField(c, "instance");
            // Only FlexwarmDevice singletons are disconnected; other classes and null instances
            // are just set to null below.
            if (instance instanceof FlexwarmDevice) {
                ((FlexwarmDevice) instance).disconnect();
            }
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // These statics are shared by every device instance, so they are cleared too, or the next
        // test would see the last test's preferences and bonded devices.
        for (String field : new String[]{"prefs", "prefsEditor", "bondedDevices"}) {
            ReflectionHelpers.setStaticField(FlexwarmDevice.class, field, null);
        }
        // With the instance gone, the next getInstance builds a new manager for the new
        // application, with none of the receivers registered before.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Runs the main looper, and real time for the app's timers, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 15 s of wall time; the condition is tested first, so one that already
        // holds returns without idling.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each round moves the main looper's clock 50 ms and runs the tasks due by then, then
            // sleeps 20 ms of real time so background threads progress; 15 s allows at most about
            // 750 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Every local broadcast with one of these actions, from now on. */
    public static List<Intent> record(String... actions) {
        final List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        Context app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager delivers on the main looper, so callers must let it run,
                // as waitFor does, before the list shows a broadcast.
                intents.add(intent);
            }
        }, filter);
        return intents;
    }

    /** The int extras of the recorded broadcasts with this action, in order. */
    public static List<Integer> values(List<Intent> intents, String action, String extra) {
        List<Integer> values = new ArrayList<>();
        for (Intent intent : intents) {
            if (intent.getAction().equals(action)) {
                // A broadcast without the extra is recorded as Integer.MIN_VALUE so it cannot be
                // taken for a real 0 or a negative code.
                values.add(intent.getIntExtra(extra, Integer.MIN_VALUE));
            }
        }
        return values;
    }
}
