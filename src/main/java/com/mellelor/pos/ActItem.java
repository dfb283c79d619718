package com.mellelor.pos;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import app.ui.detail.ItemDetailFragment;

import com.mellelor.pos.lib.AppPrefs;

/** The item screen: shows the item (or modification base) passed in the extras. */
public class ActItem extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppPrefs.applyLanguage(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager brings the fragment back with its saved state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, ItemDetailFragment.newInstance(getIntent().getExtras()),
                            ItemDetailFragment.TAG)
                    .commit();
        }
    }
}
