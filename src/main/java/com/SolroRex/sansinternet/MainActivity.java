/*
 * Lists one title per activity class named in a string-array resource and starts the chosen class
 * on tap.
 */
package com.SolroRex.sansinternet;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's start: lists the six audio screens (R.array.activity_000_classes) and opens the chosen one. */
public class MainActivity extends ListActivity {
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // The simple class name picks the title resource, e.g. "a.b.PlayerActivity" looks up
            // string PlayerActivity_activity_title; every listed class needs such a string.
            String screen = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            titles[i] = getString(getResources().getIdentifier(screen + "_activity_title", "string", getPackageName()));
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Titles were built in classNames order, so the list position indexes classNames directly.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
