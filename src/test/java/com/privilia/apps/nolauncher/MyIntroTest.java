/*
 * Robolectric test that MyIntro hides its action bar, holds three slides opening on the welcome
 * title, and finishes when Done is tapped.
 */
package com.privilia.apps.nolauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyIntroTest {

    @Test
    public void threeSlidesWithTheActionBarHiddenAndDoneCloses() {
        MyIntro intro = Robolectric.buildActivity(MyIntro.class).setup().get();
        assertFalse(intro.getSupportActionBar().isShowing());
        assertEquals(3, intro.getSlides().size());
        assertEquals(intro.getString(R.string.welcome), ((TextView) intro.findViewById(R.id.title)).getText().toString());

        // Index 2 is the last of the three slides, the one where Done is tapped.
        intro.getPager().setCurrentItem(2);
        intro.findViewById(R.id.done).performClick();
        assertTrue(intro.isFinishing());
    }
}
