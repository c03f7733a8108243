package com.privilia.apps.nolauncher;

import android.graphics.drawable.Drawable;

/**
 * One launchable app: its package, and the name shown and sorted by.
 */
public class AppDetail {
    CharSequence packageName;
    CharSequence name;
    Drawable icon;
}
