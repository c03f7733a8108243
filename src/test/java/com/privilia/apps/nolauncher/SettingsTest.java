/*
 * Robolectric tests of the Settings screen. Each test stores values under "settings", builds the
 * activity, checks that its views show them, then edits the views and presses back. Back saves and
 * then calls System.exit, which pressBack catches so that the test can read what was saved.
 */
package com.privilia.apps.nolauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Robolectric's default density is mdpi, so the 1080dp wide screen is 1080 px: 400 px of app width
 * is 37.03% of it and 540 px is 50%.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp")
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences stored = app.getSharedPreferences("settings", Context.MODE_PRIVATE);

    /** Back saves, then ends the process through System.exit, which is caught here. */
    private static void pressBack(Settings settings) {
        // checkPermission allows everything, so installing and later removing this manager still
        // works. Only checkExit refuses, turning System.exit(status) into an exception that
        // carries the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            settings.onBackPressed();
            fail("the process did not end");
        } catch (SecurityException e) {
            assertEquals("exit 1", e.getMessage());
        } finally {
            // Removing the manager lets later code exit normally again.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void showsTheStoredValuesAndBackSavesTheChanges() {
        Start.install("com.example.mail", "Mail");
        Start.install("com.example.maps", "maps");
        stored.edit().putString("app", "com.example.mail").putInt("size", 500).putInt("fade_Strength", 3)
                .putInt("fade_Delay", 7).putInt("appWidth", 400).putBoolean("widget", false).commit();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ImageView preview = settings.findViewById(R.id.icons_preview);
        TextView percent = settings.findViewById(R.id.percent);
        // Runs any work posted during setup before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home app\nMail", ((Button) settings.findViewById(R.id.selectHome)).getText().toString());
        // The stored values fit size = progress + 80: 500 shows as progress 420, and later
        // progress 100 saves 180.
        assertEquals(420, ((SeekBar) settings.findViewById(R.id.size)).getProgress());
        assertEquals(500, preview.getLayoutParams().width);
        // Strength 3 shows the preview at alpha 0.6 and strength 1 at 0.2, fitting 0.2 per step.
        assertEquals(0.6f, preview.getAlpha(), 0.01f);
        assertEquals("7", ((EditText) settings.findViewById(R.id.fadeDelay)).getText().toString());
        assertTrue(percent.getText().toString().startsWith("37.03"));

        settings.findViewById(R.id.selectHome).performClick();
        // Item 1 of the home-app dialog is maps, saved on back as com.example.maps.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Mail, maps, NoLauncher: by name ignoring case.
        shadowOf(dialog.getListView()).performItemClick(1);
        ((SeekBar) settings.findViewById(R.id.size)).setProgress(100);
        ((SeekBar) settings.findViewById(R.id.fadeStrength)).setProgress(1);
        ((SeekBar) settings.findViewById(R.id.widthApps)).setProgress(255);
        ((CheckBox) settings.findViewById(R.id.widgets)).setChecked(true);
        ((EditText) settings.findViewById(R.id.fadeDelay)).setText("9");
        // The edits reach the preview and the percentage label once posted work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(180, preview.getLayoutParams().width);
        assertEquals(0.2f, preview.getAlpha(), 0.01f);
        assertEquals("50% of the screen", percent.getText().toString());

        pressBack(settings);
        // Back leaves the activity finishing, and every edit reaches the preferences: the home
        // package, size 180, strength 1, delay 9, width 540 and the widget flag.
        assertTrue(settings.isFinishing());
        assertEquals("com.example.maps", stored.getString("app", null));
        assertEquals(180, stored.getInt("size", 0));
        assertEquals(1, stored.getInt("fade_Strength", 0));
        assertEquals(9, stored.getInt("fade_Delay", 0));
        assertEquals(540, stored.getInt("appWidth", 0));
        assertTrue(stored.getBoolean("widget", false));
    }

    @Test
    public void anEmptyDelayKeepsTheStoredOne() {
        // The field starts at the stored 7 and is then cleared; saving skips it rather than
        // writing a blank or zero.
        stored.edit().putInt("fade_Delay", 7).commit();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ((EditText) settings.findViewById(R.id.fadeDelay)).setText("");
        pressBack(settings);
        assertEquals(7, stored.getInt("fade_Delay", 0));
    }
}
