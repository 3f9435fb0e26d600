/*
 * Measures views from a test layout under Robolectric and checks how an aspect-ratio image view
 * sizes itself: from an exact width, from an exact height, from both, and when an ancestor caps
 * its space. Each test picks a view by id from the inflated layout and measures it with hand-made
 * specs.
 */
package com.Tortera.rhoma;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private View root;

    @Before
    public void inflate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Inflated without a parent and then set as the content view, so the views sit under the
        // window's root, which is where the ancestor walk ends.
        root = LayoutInflater.from(activity).inflate(R.layout.test_aspect_ratio, null);
        activity.setContentView(root);
    }

    private View measure(int id, int widthSpec, int heightSpec) {
        View v = root.findViewById(id);
        // Only measure runs, with no layout pass, so the tests read measured sizes.
        v.measure(widthSpec, heightSpec);
        return v;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int unspecified() {
        // UNSPECIFIED with size 0 leaves that dimension to the view.
        return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    @Test
    public void widthDrivenHeightFollowsWidth() {
        View v = measure(R.id.test_width, exactly(400), unspecified());
        assertEquals(400, v.getMeasuredWidth());
        // The view's 2:1 shape turns the exact 400 width into a height of 200.
        assertEquals(200, v.getMeasuredHeight());
    }

    @Test
    public void heightDrivenWidthFollowsHeight() {
        View v = measure(R.id.test_height, unspecified(), exactly(150));
        // The same 2:1 shape worked out from the height: 150 high gives 300 wide.
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(150, v.getMeasuredHeight());
    }

    @Test
    public void bothDrivenFitsOneScaleInsidePadding() {
        View v = measure(R.id.test_both, exactly(320), exactly(300));
        // 300 wide inside the padding gives scale 1.5: 300x150, plus 20 of padding on the width.
        assertEquals(320, v.getMeasuredWidth());
        assertEquals(150, v.getMeasuredHeight());
    }

    @Test
    public void ancestorCapsSpaceOnlyWhenARatioDiffersFromOne() {
        // The ancestor is 400 wide; a width ratio of 0.5 leaves 200, so the height is 100.
        View capped = measure(R.id.test_capped, exactly(400), unspecified());
        assertEquals(400, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());
        // At 1:1 the ancestor is ignored.
        View square = measure(R.id.test_square, exactly(300), unspecified());
        assertEquals(150, square.getMeasuredHeight());
        // An id no ancestor has: the walk ends at the window's root and nothing is capped.
        View uncapped = measure(R.id.test_no_ancestor, exactly(400), unspecified());
        assertEquals(200, uncapped.getMeasuredHeight());
    }
}
