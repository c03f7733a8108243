package com.privilia.apps.nolauncher;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;

/**
 * Lets the user pick a widget, runs its configure activity when it has one, then keeps its id
 * under "id" in the "widget" preferences and starts WidgetService to show it.
 */
public class WidgetHostActivity extends Activity {
    private static final int PICK = 1, CONFIGURE = 2;
    private AppWidgetHost host;
    private int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = new AppWidgetHost(this, R.id.APPWIDGET_HOST_ID);
        id = host.allocateAppWidgetId();
        startActivityForResult(new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id), PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            // cancelled: the id is not kept
            host.deleteAppWidgetId(id);
        } else {
            AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(id);
            if (requestCode == PICK && info.configure != null) {
                startActivityForResult(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id), CONFIGURE);
                return;
            }
            getSharedPreferences("widget", MODE_PRIVATE).edit().putInt("id", id).apply();
            startService(new Intent(this, WidgetService.class));
        }
        finish();
    }
}
