package com.Tortera.rhoma;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void listsTheScreensByTitleAndOpensThePickedOne() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = launcher.getListView();
        assertEquals(1, list.getChildCount()); // the launcher itself is not listed
        assertEquals(launcher.getString(R.string.Audio498050_activity_title),
                ((TextView) list.getChildAt(0)).getText().toString());

        shadowOf(list).performItemClick(0);
        assertEquals(Audio498050.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
