/*
 * Builds the jigsaw level picker as a grid of level numbers drawn by RecyclerLevelAdapter. Back
 * and the up arrow both return to DiversionActivity.
 */
package com.lorretix.e_medicinepatient.activities.diversion.game1;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.activities.diversion.DiversionActivity;
import com.lorretix.e_medicinepatient.adapters.RecyclerLevelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Level picker for the Jigsaw Puzzle game: levels 1 to MainActivity.LEVELS in a three-column grid.
 */
public class LevelsActivity extends AppCompatActivity {
    /**
     * Level numbers shown in the grid; position p holds level p + 1.
     */
    List<Integer> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_levels);
        try {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            setTitle("Jigsaw Puzzle");
            items = new ArrayList<>();
            // With LEVELS = 10 this yields 1 through 10.
            for (int i = 1; i <= MainActivity.LEVELS; i++) {
                items.add(i);
            }
            RecyclerView recyclerView = findViewById(R.id.puzzleLevelRecycler);
            // Three columns, so ten levels fill three full rows and one level in a fourth.
            recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
            recyclerView.setAdapter(new RecyclerLevelAdapter(this, items));
        } catch (Exception e) {
            // Setup failures are logged and leave the screen without its grid rather than
            // crashing.
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        startPrevActivity();
    }

    /**
     * Closes the picker and reopens the diversion menu explicitly.
     */
    public void startPrevActivity() {
        Intent intent = new Intent(this, DiversionActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            startPrevActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
