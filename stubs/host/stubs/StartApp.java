// Stand-in for Android's launcher: starts the app in Robolectric, its host here, with the other stand-ins.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welroza.yooolife.flexwarm.BagProximityService;
import com.welroza.yooolife.flexwarm.MassageService;
import com.welroza.yooolife.flexwarm.UpdateService;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Robolectric builds App from the manifest; this builds the launcher activity that the manifest
 * names, creates the services that the app starts or binds, runs the main looper for five seconds
 * while a waistbelt and a bag advertise, then prints the screen and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BlePeripheral belt = BlePeripheral.heater("bond-waistbelt", "00:11:22:33:44:55");
        BlePeripheral bag = BlePeripheral.heater("bond-bag", "00:11:22:33:44:66");
        try (UpdateServer server = new UpdateServer(Paths.get("stubs/updates"))) {
            Map<String, ServiceController<?>> services = new HashMap<>();
            // Each service is created here up front and given one binder from onBind with this
            // bare intent, whereas Android creates a service only when the app starts or binds it
            // and calls onBind at binding.
            for (Class<? extends Service> c : List.of(UpdateService.class, MassageService.class, BagProximityService.class)) {
                Intent intent = new Intent(app, c);
                ServiceController<?> service = Robolectric.buildService(c, intent).create();
                services.put(c.getName(), service);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                        service.get().onBind(intent));
            }

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                Intent started;
                while ((started = shadowOf(app).getNextStartedService()) != null) {
                    // The start id is always 1 and the flags 0, while Android gives each start of
                    // a running service a higher id.
                    services.get(started.getComponent().getClassName()).startCommand(0, 1);
                }
                belt.advertise();
                bag.advertise();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }

            View screen = main.getWindow().getDecorView();
            System.out.println("Screen of " + main.getClass().getSimpleName() + ":");
            print(screen);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + shadowOf(dialog).getMessage());
            }
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start.png");
        }
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
