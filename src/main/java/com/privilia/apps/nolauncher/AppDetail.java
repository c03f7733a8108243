package com.privilia.apps.nolauncher;

import android.graphics.drawable.Drawable;

/**
 * label holds the package name; name holds the display label shown and sorted.
 */
public class AppDetail {
    CharSequence label;
    CharSequence name;
    Drawable icon;
}
