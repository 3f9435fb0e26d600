/*
 * Builds a menu of the app's other activities when created: it reads the declared activities from
 * the package manager, keeps each one's ActivityInfo in screens and its label in titles at the
 * same index, and starts the class at the tapped row.
 */
package com.Tortera.rhoma;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The app's start: lists the screens the manifest declares, by their titles, and opens the one picked. */
public class LauncherActivity extends ListActivity {

    private final List<ActivityInfo> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<CharSequence> titles = new ArrayList<>();
        try {
            for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities) {
                // Leaves itself out of the menu; info.name holds the full class name, so it
                // compares directly with getClass().getName().
                if (!info.name.equals(getClass().getName())) {
                    screens.add(info);
                    titles.add(info.loadLabel(getPackageManager()));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e); // the app's own package is always there
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View row, int position, long id) {
        // The row position indexes screens directly, because screens and titles were filled in the
        // same order.
        startActivity(new Intent().setClassName(this, screens.get(position).name));
    }
}
