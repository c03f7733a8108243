/*
 * Robolectric tests of FloatingWindowService as the user sees it. Each test writes values into the
 * "settings" preferences and starts the service. It then inspects the windows added to the window
 * manager through Start.windows(), where index 0 is the floating icon and index 1 the panel it
 * opens. Fading and delayed closing are reached by advancing the main looper's clock.
 */
package com.privilia.apps.nolauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    private final ShadowApplication device = shadowOf(app);

    private FloatingWindowService start() {
        return Robolectric.buildService(FloatingWindowService.class).create().startCommand(0, 1).get();
    }

    /** Taps the icon twice: one panel opens, and it is returned. */
    private View openPanel() {
        Start.windows().get(0).performClick();
        Start.windows().get(0).performClick();
        // Two windows, not three, after both taps: the icon and a single panel.
        assertEquals(2, Start.windows().size());
        return Start.windows().get(1);
    }

    private void idle(int seconds) {
        // idleFor moves the looper's clock forward and runs each task posted to fall due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void theIconShowsAtTheStoredSizeFadesAfterTheStoredDelayAndDrags() {
        settings.edit().putInt("size", 200).putInt("fade_Delay", 5).putInt("fade_Strength", 3).commit();
        start();
        ViewGroup icon = (ViewGroup) Start.windows().get(0);
        View image = icon.getChildAt(0);
        // With a 5 second delay the icon is still opaque after 4 seconds and faded after 6.
        // Strength 3 gives alpha 0.6 here, and strength 1 gives 0.2 in SettingsTest.
        idle(4);
        assertEquals(200, icon.getWidth());
        assertEquals(1f, image.getAlpha(), 0.01f);
        idle(2);
        assertEquals(0.6f, image.getAlpha(), 0.01f);

        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // The finger moves by 30 in x and 50 in y from its down point, and the window's x and y
        // follow by the same amounts.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 80, 100, 0));
        WindowManager.LayoutParams moved = (WindowManager.LayoutParams) icon.getLayoutParams();
        assertEquals(30, moved.x);
        assertEquals(150, moved.y);
        // Lifting the finger ends the drag with no panel; a tap opens it.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 80, 100, 0));
        // Runs the tasks already due, so any window the release would add shows up before the
        // count.
        idle(0);
        assertEquals(1, Start.windows().size());
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 80, 100, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 80, 100, 0));
        idle(0);
        assertEquals(2, Start.windows().size());
    }

    @Test
    public void theDrawerListsTheAppsByNameAndLaunchesTheTappedOne() {
        // The lower-case "camera" checks the sort: by plain character order it would follow
        // "NoLauncher", but the list puts it before, so case is ignored. NoLauncher itself is
        // listed too.
        Start.install("com.example.camera", "camera");
        Start.install("com.example.calendar", "Calendar");
        Start.install("com.example.browser", "Browser");
        settings.edit().putInt("appWidth", 500).commit();
        start();
        View panel = openPanel();
        // After one second on the clock the panel has the stored width of 500.
        idle(1);
        assertEquals(500, panel.getWidth());
        ListView list = panel.findViewById(R.id.list);
        String[] names = {"Browser", "Calendar", "camera", "NoLauncher"};
        assertEquals(names.length, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((AppDetail) list.getAdapter().getItem(i)).name);
        }

        // Position 2 is "camera": its package is launched and the panel closes at once, leaving
        // only the icon.
        shadowOf(list).performItemClick(2);
        assertEquals("com.example.camera", device.getNextStartedActivity().getPackage());
        assertEquals(1, Start.windows().size());
    }

    @Test
    public void thePanelButtonsCloseItAndANewTapOpensItAgain() {
        start();
        View panel = openPanel();
        panel.findViewById(R.id.x).performClick();
        // The close button removes the panel only after time passes, and it opens no activity.
        assertEquals(2, Start.windows().size());
        idle(1);
        assertEquals(1, Start.windows().size());
        assertNull(device.getNextStartedActivity());

        openPanel().findViewById(R.id.settings).performClick();
        assertEquals(Settings.class.getName(), device.getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, Start.windows().size());

        openPanel().findViewById(R.id.widgetStart).performClick();
        assertEquals(WidgetHostActivity.class.getName(), device.getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, Start.windows().size());

        // Set while the service runs, the flag still takes effect at the next opening: the widget
        // button then has no click handler and no image.
        settings.edit().putBoolean("widget", false).commit();
        ImageButton widgets = openPanel().findViewById(R.id.widgetStart);
        assertFalse(widgets.hasOnClickListeners());
        assertNull(widgets.getDrawable());
    }
}
