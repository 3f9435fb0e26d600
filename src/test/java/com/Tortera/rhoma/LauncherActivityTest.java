package com.Tortera.rhoma;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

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
        int row = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (launcher.getString(R.string.Audio498050_activity_title).equals(list.getItemAtPosition(i).toString())) {
                row = i;
            }
        }
        shadowOf(list).performItemClick(row);
        assertEquals(Audio498050.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
