/*
 * Lets the user set the home app, the widget button, fade delay and strength, icon size and panel
 * width, reading each from the "settings" preferences at creation. Size and strength changes are
 * previewed live on a sample icon, and the width slider shows its share of the screen. Nothing is
 * stored while the screen is open: onBackPressed writes every value, including the home app chosen
 * from a dialog, in one commit. Sliders hold offsets from a minimum, so the stored value is
 * progress plus MINIMUM_ICON or MINIMUM_WIDTH.
 */
package com.privilia.apps.nolauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Settings extends Activity {
    private static final String SETTINGS = "settings";
    /**
     * Smallest icon edge in pixels; the size slider's progress is added to it.
     */
    private static final int MINIMUM_ICON = 80;
    /**
     * Smallest panel width in pixels, the offset for the width slider.
     */
    private static final int MINIMUM_WIDTH = 285;
    int width;

    CheckBox widgets;
    SeekBar strength, size, appWidth;
    EditText delay;
    ImageView preview;
    TextView percent;

    /**
     * Package chosen as the home app; held here and saved only on back.
     */
    String home;


    /**
     * Same strength-to-alpha table as the service's fade, so the preview matches: 2, the default
     * here, gives 0.4.
     */
    private void fade(int i){
        preview.setAlpha(1.0f);
        switch (i){
            case 0:
                preview.animate().alpha(0.1f);
                break;
            case 1:
                preview.animate().alpha(0.2f);
                break;
            case 2:
                preview.animate().alpha(0.4f);
                break;
            case 3:
                preview.animate().alpha(0.6f);
                break;
            case 4:
                preview.animate().alpha(0.8f);
                break;
            case 5:
                preview.animate().alpha(1.0f);
                break;
        }
    }

    List<AppDetail> apps;
    AlertDialog alert;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        Button selectHome = (Button) findViewById(R.id.selectHome);
        try {
            // Shows the current home app's label under the button text; if that package is no
            // longer installed, the lookup throws and the button keeps its layout text.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getSharedPreferences(SETTINGS, MODE_PRIVATE).getString("app", getString(R.string.google_app_packagename)), 0);
            selectHome.setText(getString(R.string.select_home_app) + "\n" + getPackageManager().getApplicationLabel(ai));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        selectHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // alert is kept in a field so the row and cancel listeners can dismiss it. The
                // first row is shown as checked whatever the current choice, and picking a row
                // only sets home.
                alert = new AlertDialog.Builder(Settings.this)
                        .setTitle(R.string.select_app)
                        .setSingleChoiceItems(getApps(), 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // set home
                                home = String.valueOf(apps.get(i).packageName);
                                alert.dismiss();
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alert.dismiss();
                            }
                        }).show();
            }
        });

        home = getSharedPreferences(SETTINGS, MODE_PRIVATE).getString("app", getString(R.string.google_app_packagename));

        widgets = ((CheckBox) findViewById(R.id.widgets));
        widgets.setChecked(getSharedPreferences(SETTINGS, MODE_PRIVATE).getBoolean("widget", true));

        delay = ((EditText) findViewById(R.id.fadeDelay));
        delay.setText(String.valueOf(getSharedPreferences(SETTINGS, MODE_PRIVATE).getInt("fade_Delay", 3)));

        strength = ((SeekBar) findViewById(R.id.fadeStrength));
        strength.setProgress(getSharedPreferences(SETTINGS, MODE_PRIVATE).getInt("fade_Strength", 2));

        size = ((SeekBar) findViewById(R.id.size));
        // Progress is the size minus MINIMUM_ICON, so the default 120 is progress 40; with max 470
        // the slider spans 80 to 550 px.
        size.setProgress(getSharedPreferences(SETTINGS, MODE_PRIVATE).getInt("size", 120) - MINIMUM_ICON);
        size.setMax(470);
        
        preview = ((ImageView) findViewById(R.id.icons_preview));
        preview.setImageResource(R.drawable.icon);
        fade(strength.getProgress());
        preview.setLayoutParams(new LinearLayout.LayoutParams(getSharedPreferences(SETTINGS, MODE_PRIVATE).getInt("size", 120), getSharedPreferences(SETTINGS, MODE_PRIVATE).getInt("size", 120)));
        size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                int nSize = i + MINIMUM_ICON;
                preview.setLayoutParams(new LinearLayout.LayoutParams(nSize, nSize));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        strength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // preview the selected fade strength
                fade(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        percent = ((TextView) findViewById(R.id.percent));

        // Display width in pixels from the system resources, the 100% mark for the panel width.
        width = Resources.getSystem().getDisplayMetrics().widthPixels;
        appWidth = ((SeekBar) findViewById(R.id.widthApps));
        // The slider runs from MINIMUM_WIDTH up to the full width: on a 1080 px screen the max is
        // 795 and the default 400 px width is progress 115.
        appWidth.setMax(width - MINIMUM_WIDTH);
        appWidth.setProgress(getSharedPreferences(SETTINGS, MODE_PRIVATE).getInt("appWidth", 400) - MINIMUM_WIDTH);

        percent.setText(String.valueOf((appWidth.getProgress() + (double) MINIMUM_WIDTH) / width * 100) + getString(R.string.screenpercent));

        appWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Converts back to pixels and then to a share of the screen: progress 115 on a
                // 1080 px screen is 400 / 1080 * 100, about 37.04, shown as 37.
                double widthPercent = (i + MINIMUM_WIDTH) / (double) width * 100;
                percent.setText((int) widthPercent + getString(R.string.screenpercent));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Same query and case-insensitive label sort as the service's list; run() executes on the
     * calling thread, so apps is filled before the adapter wraps it and the dialog's row index
     * matches apps.
     */
    public ListAdapter getApps() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PackageManager pm = getPackageManager();
                apps = new ArrayList<>();
                Intent i = new Intent(Intent.ACTION_MAIN, null);
                i.addCategory(Intent.CATEGORY_LAUNCHER);

                List<ResolveInfo> availableActivities = pm.queryIntentActivities(i, 0);
                for(ResolveInfo ri:availableActivities){
                    AppDetail app = new AppDetail();
                    app.name = String.valueOf(ri.loadLabel(pm));
                    app.icon = ri.activityInfo.loadIcon(pm);
                    app.packageName = ri.activityInfo.packageName;

                    apps.add(app);
                }

                Collections.sort(apps, new Comparator<AppDetail>() {
                    @Override
                    public int compare(AppDetail appDetail, AppDetail t1) {
                        return appDetail.name.toString().compareToIgnoreCase(t1.name.toString());
                    }
                });
            }
        }).run();

        return new CustomListViewAdapter(getApplicationContext(), R.layout.item, apps);
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first; the values below are still read from its views.
        super.onBackPressed();

        SharedPreferences.Editor editor = getSharedPreferences(SETTINGS, MODE_PRIVATE).edit();
        editor.putInt("fade_Strength", strength.getProgress());
        try {
            editor.putInt("fade_Delay", Integer.parseInt(delay.getText().toString()));
        } catch (NumberFormatException e) {
            // keep the stored delay when the field is empty or invalid
        }
        // Sliders store offsets, so the minimums are added back: size progress 40 saves 120, width
        // progress 115 saves 400.
        editor.putInt("size", size.getProgress() + MINIMUM_ICON);
        editor.putInt("appWidth", appWidth.getProgress() + MINIMUM_WIDTH);

        editor.putBoolean("widget", widgets.isChecked());

        editor.putString("app", home);
        // Written now, as the process ends below.
        editor.commit();

        new FloatingWindowService().onDestroy();
        new FloatingWindowService().onCreate();
    }
}
