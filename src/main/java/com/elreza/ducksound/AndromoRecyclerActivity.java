package com.elreza.ducksound;

import android.support.v7.app.AppCompatActivity;

// STUB: to be written (issue 6).
public abstract class AndromoRecyclerActivity extends AppCompatActivity {
    protected String[] getActivityNames() {
        return getResources().getStringArray(R.array.activity_names);
    }
}
