/*
 * Base activity for the audio screens. onCreate calls the subclass's setContentView, installs the
 * toolbar and offers Up when a declared parent exists. It then posts a runnable that passes the
 * toolbar colours to onToolbarSwatchReady and calls onDelayedAdLoad. ParentChecker finds the
 * parent by trying each name from getParentClassNamesArray against the package manager, and
 * onOptionsItemSelected uses the same lookup for Up. Subclasses supply the layout, the toolbar
 * switch, the parents and the analytics names through the abstract methods.
 */
package com.Tortera.rhoma;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets their content view and toolbar, hands them the toolbar's colours and
 * the delayed ad load once they are created, and takes Up to their parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether an activity's parent is an activity of this app. */
    public static class ParentChecker {
        /** style is the screens' navigation style ("material": the Up arrow of the toolbar). */
        public boolean isReachable(Activity activity, String style) {
            return parentIntent(activity) != null;
        }

        /** The first parent named by the activity that the app declares, or null. */
        static Intent parentIntent(Activity activity) {
            // The cast means any activity passed here must extend AndromoActivity. Names are tried
            // in array order, so the first declared one wins: with [A, B] and only B declared in
            // the manifest, the intent targets B.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    // The returned ActivityInfo is not used. The call only tests whether the
                    // manifest declares the class, and it throws NameNotFoundException when it
                    // does not.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return new Intent().setClassName(activity, name);
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared: try the next name
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            // setContentView has already run, so R.id.toolbar can be found in the screen's layout;
            // Up is shown only when ParentChecker finds a declared parent.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Posted, so the screen has finished its own onCreate (and inflated its views) first.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (isToolbarEnabled()) {
                    // The toolbar_theme attribute names a style, and the text colour is read
                    // through a context built from that style; colorPrimary comes from the
                    // activity theme and becomes the swatch.
                    Context toolbarStyle = ThemeUtils.getThemeStyle(AndromoActivity.this,
                            ThemeUtils.getThemeAttrId(AndromoActivity.this, R.attr.toolbar_theme));
                    onToolbarSwatchReady(ThemeUtils.getAttrColor(AndromoActivity.this, R.attr.colorPrimary),
                            ThemeUtils.getThemeColor(toolbarStyle));
                }
                onDelayedAdLoad();
            }
        });
    }

    /** Shows the title in the toolbar. */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Called by the screens once they have filled the menu, with their inflater and a flag that is
     * false in every screen: the base adds no items of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up (offered when isParentReachable) brings the parent the screen names back to the front and closes the screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing parent instance to the front and closes the
        // activities above it, instead of stacking a new copy of the parent.
        startActivity(ParentChecker.parentIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        return true;
    }

    /** Called after onCreate, once the content is shown; the base has no ad of its own. */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * When false, onCreate skips the toolbar setup and the posted runnable skips
     * onToolbarSwatchReady, though the delayed ad load still runs.
     */
    protected abstract boolean isToolbarEnabled();

    /** Gets the toolbar's background and text colours once the screen is created. */
    protected abstract void onToolbarSwatchReady(int swatch, int defaultColorForOverlay);

    /** The class names of the screen's parents, first choice first. */
    public abstract String[] getParentClassNamesArray();

    /** True when Up is offered. */
    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
