/*
 * Robolectric tests of the widget path. WidgetHostActivity asks the picker for a widget, may run
 * its configure activity, saves the id and starts WidgetService, which shows the widget in an
 * overlay with a close button. pick plays the picker by binding a provider to the requested id,
 * and a proxy records every id deleted through AppWidgetHost.
 */
package com.privilia.apps.nolauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.internal.appwidget.IAppWidgetService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences widget = app.getSharedPreferences("widget", Context.MODE_PRIVATE);
    /** The widget ids that the system's widget service was told to delete. */
    private final List<Object> freed = new ArrayList<>();

    @Before
    public void recordFreedIds() {
        // The proxy stands in for the system widget service. Every call returns null, and a
        // deleteAppWidgetId call adds its second argument, the widget id, to freed. JUnit makes a
        // fresh test instance for each test, so freed starts empty each time.
        ReflectionHelpers.setStaticField(AppWidgetHost.class, "sService", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IAppWidgetService.class}, (proxy, method, args) -> {
            if (method.getName().equals("deleteAppWidgetId")) {
                freed.add(args[1]);
            }
            return null;
        }));
    }

    /** Plays the system's picker: binds a provider to the id asked for and returns the result. */
    private int pick(WidgetHostActivity host, ComponentName configure, int result) {
        ShadowActivity.IntentForResult picker = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, picker.intent.getAction());
        int id = picker.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("com.example.clock", "com.example.clock.Clock");
        info.configure = configure;
        // Binding the provider makes getAppWidgetInfo(id) return this info, so its configure field
        // decides whether the host starts a configure activity.
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(id, info);
        // Delivers the result to onActivityResult under the pick request, as the system picker
        // would.
        shadowOf(host).receiveResult(picker.intent, result, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        return id;
    }

    @Test
    public void aPickedWidgetShowsInTheOverlayUntilClosed() {
        // A stale id is stored first, so the later check shows that the new id replaces it.
        widget.edit().putInt("id", 5).commit();
        WidgetHostActivity host = Robolectric.buildActivity(WidgetHostActivity.class).setup().get();
        int id = pick(host, null, Activity.RESULT_OK);
        assertTrue(host.isFinishing());
        assertEquals(id, widget.getInt("id", -1));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WidgetService.class.getName(), started.getComponent().getClassName());

        ServiceController<WidgetService> service = Robolectric.buildService(WidgetService.class, started).create().startCommand(0, 1);
        // The last window: the picker's activity has one too.
        ViewGroup overlay = (ViewGroup) Start.windows().get(Start.windows().size() - 1);
        // Child 0 of the overlay is the close button and child 1 is the widget's host view.
        AppWidgetHostView shown = (AppWidgetHostView) overlay.getChildAt(1);
        assertEquals(id, shown.getAppWidgetId());
        assertEquals("com.example.clock", shown.getAppWidgetInfo().provider.getPackageName());
        // The service marks the widget as open in the preferences while it shows.
        assertTrue(widget.getBoolean("widgetOpen", false));

        // Dragged by its close button, the overlay stays open.
        View close = overlay.getChildAt(0);
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The close button moves from (10, 10) to (40, 30), and the overlay's x follows the 30
        // pixel move. A drag is not a click, so no id is freed.
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 30, 0));
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 30, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, ((WindowManager.LayoutParams) overlay.getLayoutParams()).x);
        assertTrue(freed.isEmpty());

        close.performClick();
        // A tap on close frees exactly this widget's id and stops the service. Destroying the
        // service then removes the overlay and clears widgetOpen.
        assertEquals(1, freed.size());
        assertEquals(id, freed.get(0));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(Start.windows().contains(overlay));
        assertFalse(widget.getBoolean("widgetOpen", true));
    }

    @Test
    public void aConfigureActivityRunsFirstAndACancelledPickFreesTheId() {
        ComponentName configure = new ComponentName("com.example.clock", "com.example.clock.Setup");
        WidgetHostActivity host = Robolectric.buildActivity(WidgetHostActivity.class).setup().get();
        int id = pick(host, configure, Activity.RESULT_OK);
        ShadowActivity.IntentForResult setup = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(configure, setup.intent.getComponent());
        assertEquals(id, setup.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // Still running, waiting for the configure activity's result.
        assertFalse(host.isFinishing());
        // An OK from the configure activity with no data is enough to save the id and finish.
        shadowOf(host).receiveResult(setup.intent, Activity.RESULT_OK, null);
        assertTrue(host.isFinishing());
        assertEquals(id, widget.getInt("id", -1));

        // Clears the service started by the first run, so the final check sees only what the
        // cancelled run started.
        shadowOf(app).clearStartedServices();
        WidgetHostActivity cancelled = Robolectric.buildActivity(WidgetHostActivity.class).setup().get();
        int other = pick(cancelled, null, Activity.RESULT_CANCELED);
        assertTrue(cancelled.isFinishing());
        // Nothing was freed in the configure run, so the cancelled id is the first entry.
        assertEquals(other, freed.get(0));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
