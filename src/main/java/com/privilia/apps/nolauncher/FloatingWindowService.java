/*
 * Keeps a small icon floating over other apps and turns a tap on it into a panel listing the apps
 * that have a launcher entry, sorted by label, with buttons for widgets and settings. onCreate
 * reads the icon size and calls window(), which adds the icon, starts its fade, installs the drag
 * handler through drag() and wires the tap to getApps() followed by setupPopup(). The icon and the
 * panel share one params object: the panel is added at the icon's current x and y, and params gets
 * the icon size back right after. popupShown marks an open panel, so taps on the icon do nothing
 * until the panel is closed.
 */
package com.privilia.apps.nolauncher;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FloatingWindowService extends IntentService {
    private WindowManager windowManager;
    private FrameLayout chatHead;
    /**
     * Icon edge in pixels from the "size" setting (default 120), read in onCreate; setupPopup()
     * sets params back to it after adding the panel.
     */
    private static int ORIGINAL_SIZE;
    WindowManager.LayoutParams params;
    boolean popupShown = false;
    LayoutInflater layoutInflater;
    View popupView;
    PackageManager pm;
    /**
     * Filled by getApps(); the panel's row click reads it by position, which matches the rows
     * because the adapter is built on this same list.
     */
    List<AppDetail> apps;
    CustomListViewAdapter adapter;
    ScaleAnimation anim, close;
    private static final String SETTINGS = "settings", WIDGETS = "widget";

    public FloatingWindowService() {
        super("");
    }

    /**
     * Waits fade_Delay seconds (default 3, so 3000 ms), then animates the icon from full opacity
     * to the alpha set by fade_Strength: 0 to 5 give 0.1, 0.2, 0.4, 0.6, 0.8 and 1.0, and any
     * other value leaves it opaque. Ticks are ignored; only the finish acts.
     */
    public void fade(final ImageView img){
        new CountDownTimer(getSharedPreferences(SETTINGS, MODE_PRIVATE).getInt("fade_Delay", 3) * 1000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                img.setAlpha(1.0f);
                switch (getSharedPreferences(SETTINGS, MODE_PRIVATE).getInt("fade_Strength", 0)){
                    case 0:
                        img.animate().alpha(0.1f);
                        break;
                    case 1:
                        img.animate().alpha(0.2f);
                        break;
                    case 2:
                        img.animate().alpha(0.4f);
                        break;
                    case 3:
                        img.animate().alpha(0.6f);
                        break;
                    case 4:
                        img.animate().alpha(0.8f);
                        break;
                    case 5:
                        img.animate().alpha(1.0f);
                        break;
                }
            }
        }.start();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Read once here, so a new size applies only when the service is created again.
        ORIGINAL_SIZE = getSharedPreferences(SETTINGS, MODE_PRIVATE).getInt("size", 120);

        window();

    }

    private void window() {
        try {
            chatHead = new FrameLayout(this);
            ImageView img = new ImageView(this);
            img.setLayoutParams(new LinearLayout.LayoutParams(ORIGINAL_SIZE, ORIGINAL_SIZE));
            img.setImageResource(R.drawable.icon);
            this.chatHead.addView(img);
            fade(img);
            // An overlay over other apps, which the user must allow. Not focusable, so key input
            // stays with the app underneath. Translucent, so the transparent areas of the icon show
            // through.
            this.params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // Offsets count in pixels from the top-left corner; the icon first appears 100 px
            // below the top.
            this.params.gravity = Gravity.TOP | Gravity.START;
            this.params.x = 0;
            this.params.y = 100;
            this.windowManager.addView(this.chatHead, this.params);
        } catch (Exception e) {
            // No icon: the service stops, so the next home press starts it again.
            e.printStackTrace();
            stopSelf();
        }
        drag();

        pm = getPackageManager();

        layoutInflater = (LayoutInflater) getBaseContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);

        // Scales height from 0 to 1 in 300 ms about the default top-left pivot, so the list
        // unrolls downward; close rolls it back up.
        anim = new ScaleAnimation(1f, 1f, 0f, 1f);
        anim.setDuration(300);

        close = new ScaleAnimation(1f, 1f, 1f, 0f);
        close.setDuration(300);


        chatHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter is rebuilt on each opening, so apps installed since the last one are
                // listed.
                if (!popupShown) {
                    // adapter over the launchable apps
                    adapter = getApps();
                    setupPopup();
                }
            }
        });
    }

    private void setupPopup() {
        // run() instead of start() executes the body on the calling thread, the one that delivered
        // the tap, so the panel is built and added before this returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                popupShown = true;
                // initialize the view
                popupView = layoutInflater.inflate(R.layout.popup, null);

                // widget button
                if(getSharedPreferences(SETTINGS, MODE_PRIVATE).getBoolean("widget", true) && !getSharedPreferences(WIDGETS, MODE_PRIVATE).getBoolean("widgetOpen", false)){
                    ImageButton widgets = ((ImageButton) popupView.findViewById(R.id.widgetStart));
                    widgets.setImageResource(R.drawable.widget);
                    widgets.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(getApplicationContext(), WidgetHostActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            windowManager.removeView(popupView);
                            popupShown = false;
                        }
                    });
                }

                ListView list = ((ListView) popupView.findViewById(R.id.list));
                list.startAnimation(anim);
                list.setAdapter(adapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // launch it
                        Intent launch = getPackageManager().getLaunchIntentForPackage(String.valueOf(apps.get(position).packageName));
                        startActivity(new Intent(launch));
                        windowManager.removeView(popupView);
                        popupShown = false;
                    }
                });

                ImageButton x = ((ImageButton) popupView.findViewById(R.id.x));
                x.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The end listener is attached just after the shrink starts and fires on a
                        // later frame, so the panel stays until the animation ends, then goes and
                        // popupShown clears.
                        list.startAnimation(close);

                        close.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                windowManager.removeView(popupView);
                                popupShown = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    }
                });

                ImageButton settings = ((ImageButton) popupView.findViewById(R.id.settings));
                settings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(FloatingWindowService.this, Settings.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        windowManager.removeView(popupView);
                        popupShown = false;
                    }
                });
                // Because the panel borrows params it opens at the icon's current x and y,
                // appWidth wide (default 400 px) and as tall as the screen. Width and height go
                // back to ORIGINAL_SIZE right after, since the drag handler later applies this
                // same object to the icon.
                params.width = getSharedPreferences(SETTINGS, MODE_PRIVATE).getInt("appWidth", 400);
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                windowManager.addView(popupView, params);
                params.width = ORIGINAL_SIZE;
                params.height = ORIGINAL_SIZE;
            }
        }).run();
    }

    /**
     * Queries every activity matching ACTION_MAIN with CATEGORY_LAUNCHER, records label, icon and
     * package of each, and sorts by label ignoring case, so "camera" precedes "Clock". A package
     * with two launcher activities is listed twice. run() keeps the work on the calling thread, so
     * apps is complete when the adapter wraps it.
     */
    public CustomListViewAdapter getApps() {
        new Thread(new Runnable() {
            @Override
            public void run() {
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

    /**
     * Moves the icon by the finger's travel: down records the window position and the raw touch
     * point, and each move sets the position to start plus travel. Example: down at (200, 300)
     * with the icon at (0, 100), then a move to (260, 340) puts it at (60, 140). Returning false
     * leaves the events to the view itself, which is how a tap still reaches the click listener.
     */
    public void drag(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    chatHead.setOnTouchListener(new View.OnTouchListener() {
                        private int initialX;
                        private int initialY;
                        private float initialTouchX;
                        private float initialTouchY;
                        private WindowManager.LayoutParams paramsF = params;
                        private final int slop = ViewConfiguration.get(FloatingWindowService.this).getScaledTouchSlop();

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    initialX = paramsF.x;
                                    initialY = paramsF.y;
                                    initialTouchX = event.getRawX();
                                    initialTouchY = event.getRawY();
                                    break;
                                case MotionEvent.ACTION_UP:
                                    // The view moves with the finger, so a release after a drag
                                    // would count as a tap: past the touch slop it reaches the
                                    // view as a cancel instead, and the panel stays shut.
                                    if (Math.abs(event.getRawX() - initialTouchX) > slop || Math.abs(event.getRawY() - initialTouchY) > slop) {
                                        event.setAction(MotionEvent.ACTION_CANCEL);
                                    }
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                                    paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);

                                    windowManager.updateViewLayout(chatHead, paramsF);
                                    break;
                            }
                            return false;
                        }
                    });
                } catch (Exception e) {

                }
            }
        }).run();
    }

    @Override
    public void onDestroy() {

        // removeView throws when the icon is not attached, as after a failed addView in window();
        // the catch lets the teardown go on.
        try {
            windowManager.removeView(chatHead);
        } catch (Exception e) {
        }

        try {
            chatHead.removeAllViews();
        } catch (Exception e) {
        }
        windowManager = null;
        params = null;
        chatHead = null;

        // System.exit stops the whole process that hosts this service, along with any other
        // component running in it.
        System.runFinalization();
        System.gc();
        System.exit(1);
        super.onDestroy();
    }

    /**
     * Returning START_STICKY without calling super keeps IntentService from queuing the intent, so
     * onHandleIntent is never reached; the system is asked to recreate the service if it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
