/*
 * Robolectric test of MainActivity across three home presses. Before each press the test sets the
 * device state the activity reads: the chosen home app in "settings", the overlay permission in
 * ShadowSettings, and the running services in the activity manager.
 */
package com.privilia.apps.nolauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeOpensTheChosenAppStartsTheServiceAndTheIntroOnTheFirstRunOnly() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication device = shadowOf(app);
        Start.install("com.example.mail", "Mail");
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("app", "com.example.mail").commit();
        // Allowed to draw over apps, so no permission screen is asked for on the first two
        // presses.
        ShadowSettings.setCanDrawOverlays(true);

        // Activities come back newest first, as Start notes. So the intro was asked for last, then
        // the chosen app, and the home intent first; the activity finishes at once.
        assertTrue(Robolectric.buildActivity(MainActivity.class).create().get().isFinishing());
        assertEquals(MyIntro.class.getName(), device.getNextStartedActivity().getComponent().getClassName());
        assertEquals("com.example.mail", device.getNextStartedActivity().getComponent().getPackageName());
        assertTrue(device.getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(FloatingWindowService.class.getName(), device.getNextStartedService().getComponent().getClassName());

        // Pressed again with the service running: only the home chooser opens.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, FloatingWindowService.class);
        ShadowActivityManager services = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        // The activity manager now lists FloatingWindowService as running.
        services.setServices(Collections.singletonList(running));
        Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(device.getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Neither the intro nor the chosen app opens a second time, and no service is started.
        assertNull(device.getNextStartedActivity());
        assertNull(device.getNextStartedService());

        // The chosen app is gone and the icon may not yet draw over apps: the screen that allows it opens.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("app", "com.example.gone").commit();
        // With no running services and no overlay permission, the service is still not started.
        // The permission screen is asked for after the home intent.
        services.setServices(Collections.emptyList());
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, device.getNextStartedActivity().getAction());
        assertTrue(device.getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertNull(device.getNextStartedService());
    }
}
