/*
 * Serves as the home-screen entry point: every launch reopens the home chooser, brings up the
 * chosen app, starts the floating icon service if it is not running, shows the intro on first run
 * and then finishes without any screen of its own.
 */
package com.privilia.apps.nolauncher;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

public class MainActivity extends Activity {

    private static final String SETTINGS = "settings", FIRST = "first";

    /**
     * Turns this activity's component on explicitly while the HOME intent starts the chooser, then
     * returns it to the state declared in the manifest; DONT_KILL_APP keeps this process alive
     * across both changes.
     */
    public static void resetPreferredLauncherAndOpenChooser(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, MainActivity.class);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(selector);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        resetPreferredLauncherAndOpenChooser(getApplicationContext());
        if(!checkIfRunning(FloatingWindowService.class)){
            // null when the chosen app is gone or has no launcher entry; the rest still runs.
            Intent app = getPackageManager().getLaunchIntentForPackage(getSharedPreferences(SETTINGS, MODE_PRIVATE).getString("app", getString(R.string.google_app_packagename)));
            if (app != null) {
                startActivity(new Intent(app));
            }

            // The icon draws over other apps, which from Android 6 the user must allow: until then
            // the screen that allows it opens, and a later home press starts the service.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.provider.Settings.canDrawOverlays(this)) {
                startService(new Intent(this, FloatingWindowService.class));
            } else {
                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            }
        }

        // The "first" file and key default to true, so only the first launch shows the intro;
        // apply() stores false in the background.
        if(getSharedPreferences(FIRST, MODE_PRIVATE).getBoolean(FIRST, true)){
            startActivity(new Intent(this, MyIntro.class));
            SharedPreferences.Editor editor = getSharedPreferences(FIRST, MODE_PRIVATE).edit();
            editor.putBoolean(FIRST, false);
            editor.apply();
        }

        // Closes this entry activity at once; the app, chooser and intro it started stay open.
        finish();
    }

    /**
     * Matches by class name against every running service the system reports, and returns false
     * when none matches.
     */
    private boolean checkIfRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
