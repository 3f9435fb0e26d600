package com.Tortera.rhoma;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void listsTheScreensByTitleAndOpensThePickedOne() {
        ActivityInfo screen = new ActivityInfo();
        screen.packageName = "com.Tortera.rhoma";
        screen.name = "com.Tortera.rhoma.SomeScreen";
        screen.nonLocalizedLabel = "Some Screen";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(screen);

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = launcher.getListView();
        assertEquals(1, list.getChildCount()); // the launcher itself is not listed
        assertEquals("Some Screen", ((TextView) list.getChildAt(0)).getText().toString());

        shadowOf(list).performItemClick(0);
        assertEquals("com.Tortera.rhoma.SomeScreen",
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
