package com.privilia.apps.nolauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start: plays Android's part under Robolectric, with the device's apps installed (the one
 * that google_app_packagename names and any named in -Dapps, comma separated) and this app let
 * draw over other apps, as the user allows it. It delivers the HOME intent to the activity that
 * the manifest names for it, creates the services that it started, and prints the windows on
 * screen and the activities that the app asked to open.
 * Run by the README's start command; the test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Installs an app with one launcher activity, labelled as given. */
    static void install(String packageName, String label) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** The windows that the app has added, on the device's one screen. */
    static List<View> windows() {
        return ((ShadowWindowManagerImpl) shadowOf((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Application.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void home() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        install(app.getString(R.string.google_app_packagename), "Google");
        for (String packageName : System.getProperty("apps", "").split(",")) {
            if (!packageName.isEmpty()) {
                install(packageName, packageName);
            }
        }
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ActivityInfo main = app.getPackageManager().resolveActivity(home, 0).activityInfo;
        Robolectric.buildActivity(Class.forName(main.name).asSubclass(Activity.class), home).create();

        ShadowApplication device = shadowOf(app);
        for (Intent service; (service = device.getNextStartedService()) != null; ) {
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().startCommand(0, 1);
        }
        shadowOf(app.getMainLooper()).idle();

        for (View window : windows()) {
            System.out.println("window: " + window.getClass().getSimpleName() + " " + window.getWidth() + "x" + window.getHeight() + " px");
        }
        // The device hands the started activities back newest first.
        Deque<Intent> asked = new ArrayDeque<>();
        for (Intent activity; (activity = device.getNextStartedActivity()) != null; ) {
            asked.push(activity);
        }
        for (Intent activity : asked) {
            System.out.println("asked to open: " + activity);
        }
    }
}
