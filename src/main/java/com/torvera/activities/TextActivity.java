/*
 * Shows text about a place in a TextFragment, titling the action bar with the "title" extra and
 * passing the "text" and "place" extras to the fragment. The fragment is added under the tag
 * "fragment" only when none exists, so recreation after a rotation keeps the restored one instead
 * of stacking a second copy. Nothing is shown when the intent has no extras.
 */
package com.torvera.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.torvera.R;
import com.torvera.entities.Place;

import unnamed.BaseDrawerActivity;
import unnamed.TextFragment;

public class TextActivity extends BaseDrawerActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout(R.layout.activity_fragment);
        

        if (getIntent().getExtras() != null) {
            String text = getIntent().getExtras().getString("text");
            String title = getIntent().getExtras().getString("title");
            Place place = getIntent().getExtras().getParcelable("place");

            getSupportActionBar().setTitle(title);

            FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction();
            if (getSupportFragmentManager().findFragmentByTag("fragment") == null) {
                fragmentTransaction.add(R.id.content_frame, new TextFragment(text, place),
                    "fragment");
                fragmentTransaction.commit();
            }
        }
    }
}
