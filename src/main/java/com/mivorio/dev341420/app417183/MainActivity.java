/*
 * Lists the titles of R.array.activity_000_titles and opens the page whose class name sits at the
 * same position in R.array.activity_000_classes. Market301819 is run through its runIntent; any
 * other page is started by its class name.
 */
package com.mivorio.dev341420.app417183;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start of the app ("activity 000"): lists the pages that R.array.activity_000_classes names,
 * under their titles, and opens the one chosen.
 */
public class MainActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The two arrays are read as parallel: a tap's position indexes the classes array, so both
        // need the same length and order.
        String className = getResources().getStringArray(R.array.activity_000_classes)[position];
        if (className.equals(Market301819.class.getName())) {
            new Market301819().runIntent(this);
        } else {
            startActivity(new Intent().setClassName(this, className));
        }
    }
}
