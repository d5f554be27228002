package com.elreza.ducksound;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/**
 * Shows the app's sections as a grid of tiles; a tap on a tile opens that section's activity.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.andromo_recycler_activity);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this,
                getResources().getInteger(R.integer.dashboard_columns)));
        recyclerView.setAdapter(new SectionAdapter(getActivityNames(),
                getResources().getStringArray(R.array.activity_titles)));
    }

    /**
     * The section activities' class names, relative to the package.
     */
    protected String[] getActivityNames() {
        return getResources().getStringArray(R.array.activity_names);
    }

    /**
     * Opens a section, giving an interstitial the chance to show first.
     */
    void openSection(String name) {
        AdManager.showInterstitial(this);
        startActivity(new Intent().setClassName(this, getPackageName() + "." + name));
    }

    /**
     * One text tile per section; names and titles are parallel arrays.
     */
    private final class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] names;
        private final String[] titles;

        SectionAdapter(String[] names, String[] titles) {
            this.names = names;
            this.titles = titles;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View tile = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dashboard_tile, parent, false);
            return new RecyclerView.ViewHolder(tile) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView tile = (TextView) holder.itemView;
            final String name = names[position];

            tile.setText(titles[position]);
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSection(name);
                }
            });
            // Posted so the tile fades in once it is on screen.
            tile.post(new AnimationStarter(tile,
                    AnimationUtils.loadAnimation(tile.getContext(), android.R.anim.fade_in)));
        }

        @Override
        public int getItemCount() {
            return names.length;
        }
    }
}
