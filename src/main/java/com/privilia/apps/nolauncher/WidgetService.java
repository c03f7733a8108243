/*
 * Shows a stored app widget in a floating overlay window with a close button above it, for as long
 * as the service runs. onCreate takes the window manager, builds a vertical layout holding the
 * button and the widget whose id is read from the "widget" preferences, adds it as an overlay near
 * the top-left corner, and sets "widgetOpen" to true. Touch listeners on the button and the layout
 * share one set of window params and move the overlay with the finger. The close button releases
 * the widget and stops the service, and onDestroy then sets "widgetOpen" to false and tears down
 * the window and the host.
 */
package com.privilia.apps.nolauncher;

import android.app.IntentService;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class WidgetService extends IntentService {

    /**
     * Name of the preferences file that holds both the widget id and the "widgetOpen" flag.
     */
    final static private String WIDGETS = "widget";
    private WindowManager.LayoutParams params;
    private LinearLayout chatHead;
    private WindowManager windowManager;
    ImageButton x;
    private AppWidgetHostView hostView;
    private AppWidgetHost mAppWidgetHost;

    public WidgetService() {
        super("");
    }

    public void getWidget() {
        SharedPreferences preferences = this.getSharedPreferences(WIDGETS, Context.MODE_PRIVATE);
        // With no stored id, 0 is used.
        int id = preferences.getInt("id", 0);

        AppWidgetProviderInfo appWidgetInfo = AppWidgetManager.getInstance(this.getApplicationContext()).getAppWidgetInfo(id);

        mAppWidgetHost = new AppWidgetHost(this.getApplicationContext(), R.id.APPWIDGET_HOST_ID);
        // The host starts listening before the view is created, so widget updates reach it from
        // the start.
        mAppWidgetHost.startListening();

        hostView = mAppWidgetHost.createView(this, id, appWidgetInfo);
        hostView.setAppWidget(id, appWidgetInfo);

        hostView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // chatHead must already exist; window() calls this after adding the button, so the widget
        // sits below it.
        chatHead.addView(hostView);
    }

    /**
     * All work happens in onCreate, and onStartCommand is overridden without calling super, so
     * queued intents never reach this method.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = ( WindowManager ) getSystemService(WINDOW_SERVICE);

        window();
        open(true);
    }

    private void window() {

        try
        {

            chatHead = new LinearLayout(this);
            chatHead.setOrientation(LinearLayout.VERTICAL);

            x = new ImageButton(this);
            x.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            x.setImageResource(R.drawable.x);
            x.setBackgroundResource(R.drawable.cards);
            x.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The widget id is released before the service stops; stopSelf leads to
                    // onDestroy, which removes the overlay window.
                    mAppWidgetHost.stopListening();
                    mAppWidgetHost.deleteAppWidgetId(hostView.getAppWidgetId());
                    chatHead.removeView(hostView);

                    stopSelf();
                }
            });
            chatHead.addView(x);

            getWidget();


            // The overlay type depends on the API level, TYPE_APPLICATION_OVERLAY from Android O
            // onward and TYPE_PHONE before it. FLAG_NOT_FOCUSABLE leaves key input to the windows
            // behind.
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            // With TOP and START gravity, x and y are pixel offsets from the top-left corner, so
            // the overlay starts 350 px down.
            params.gravity = Gravity.TOP | Gravity.START;

            params.x = 0;
            params.y = 350;

            windowManager.addView(chatHead,params);

        }
        catch (Exception ex)
        {
            // No overlay or no widget: the service stops, which clears "widgetOpen".
            ex.printStackTrace();
            stopSelf();
        }

        // Both views get a listener so a drag can start on the button as well as on the rest of
        // the layout.
        drag(x);
        drag(chatHead);


    }

    /**
     * Calling run() rather than start() executes the Runnable on the caller's thread, so the
     * listener is attached synchronously and no thread is started.
     */
    public void drag(final View v) {
        new Thread(new Runnable() {
            public void run() {

                try
                {
                    v.setOnTouchListener(new View.OnTouchListener() {
                        private int initialX;
                        private int initialY;
                        private float initialTouchX;
                        private float initialTouchY;
                        // This is the same object as params, so each move also updates the
                        // service's window params.
                        private WindowManager.LayoutParams paramsF = params;
                        // Distance in pixels a finger may travel before the gesture counts as a
                        // drag rather than a tap.
                        private final int slop = ViewConfiguration.get(WidgetService.this).getScaledTouchSlop();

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
                                    // A release after a drag by the close button is no tap: past
                                    // the touch slop it reaches the button as a cancel.
                                    if (Math.abs(event.getRawX() - initialTouchX) > slop || Math.abs(event.getRawY() - initialTouchY) > slop) {
                                        event.setAction(MotionEvent.ACTION_CANCEL);
                                    }
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    // Example: the overlay at y 350 is pressed at raw y 500 and
                                    // moved to 560, so y becomes 350 + 60 = 410.
                                    paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                                    paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
                                    windowManager.updateViewLayout(chatHead, paramsF);
                                    break;
                            }
                            // Returning false leaves the event to the view's own handling, which
                            // is how the close button still gets its click.
                            return false;
                        }
                    });
                }
                catch (Exception ex)
                {
                }
            }
        }).run();
    }

    private void open(boolean open){
        SharedPreferences preferences = this.getSharedPreferences(WIDGETS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("widgetOpen", open);
        // apply() writes the flag asynchronously without blocking the caller.
        editor.apply();
    }

    @Override
    public void onDestroy() {
        open(false);
        // The window and the widget may never have been set up if window() failed, so removal
        // errors are ignored.
        try {
            windowManager.removeView(chatHead);
        } catch (Exception s) {
        }
        try {
            chatHead.removeAllViews();
        } catch (Exception s) {
        }
        params = null;
        chatHead = null;
        windowManager = null;

        try {
            // deleteHost stops the host listening and deletes all of its widget ids.
            mAppWidgetHost.deleteHost();
            hostView.removeAllViews();
        } catch (Exception s) {
        }

        mAppWidgetHost = null;
        hostView = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after it is killed, and onCreate then
        // rebuilds the overlay from the stored id.
        return START_STICKY;
    }

}
