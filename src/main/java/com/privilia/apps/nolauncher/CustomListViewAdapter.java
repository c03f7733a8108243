/*
 * Fills a ListView with AppDetail rows. getView inflates the layout given to the constructor only
 * when the list hands it no recycled row, then writes the app's icon and name into that row's icon
 * and name views.
 */
package com.privilia.apps.nolauncher;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * One row per app in the given layout: its icon and its display name.
 */
public class CustomListViewAdapter extends ArrayAdapter<AppDetail> {
    /**
     * The row layout id, used for every inflation so that all rows share one layout.
     */
    private final int resource;

    public CustomListViewAdapter(Context context, int resource, List<AppDetail> apps) {
        super(context, resource, apps);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        AppDetail app = getItem(position);
        ((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(app.icon);
        ((TextView) convertView.findViewById(R.id.name)).setText(app.name);
        return convertView;
    }
}
