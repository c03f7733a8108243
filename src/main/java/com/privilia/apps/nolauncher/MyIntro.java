/*
 * Shows a three-slide introduction, covering welcome, the app list and restarting, each on the
 * same background color, and closes when the user taps done.
 */
package com.privilia.apps.nolauncher;

import android.graphics.Color;
import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class MyIntro extends AppIntro2 {

    @Override
    public void init(Bundle savedInstanceState) {
        // 1st intro slide
        getSupportActionBar().hide();
        addSlide(AppIntroFragment.newInstance(getString(R.string.welcome), getString(R.string.iconappres), R.drawable.icon, Color.parseColor("#9E9E9E")));

        // 2nd
        addSlide(AppIntroFragment.newInstance(getString(R.string.appdrawertitle), getString(R.string.settings_desc), R.drawable.app_preview, Color.parseColor("#9E9E9E")));

        // 3rd
        addSlide(AppIntroFragment.newInstance(getString(R.string.restarttitle), getString(R.string.restart), R.drawable.restart, Color.parseColor("#9E9E9E")));
    }

    @Override
    public void onDonePressed() {
        // Only finishes; MainActivity already recorded that the intro was seen when it opened it.
        finish();
    }
}
