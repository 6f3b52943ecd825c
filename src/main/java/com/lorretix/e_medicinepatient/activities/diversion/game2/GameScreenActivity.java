/*
 * Runs one Matching Pairs level: it reads the level number from the launching intent, records a
 * start time, and places a MediumBoardFragment in the board container. getLevel exposes the level
 * number to other code. levelCompleted saves the result together with that start time, then shows
 * a dialog that only OK can dismiss. The back key, the toolbar up arrow and that OK button all go
 * through startPrevActivity, which opens MainMenuActivity and finishes this screen.
 */
package com.lorretix.e_medicinepatient.activities.diversion.game2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.activities.diversion.DiversionActivity;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.util.Locale;

/**
 * Plays one Matching Pairs level (the "level" extra) on a MediumBoardFragment.
 */
public class GameScreenActivity extends AppCompatActivity {
    private int level;
    private String startDateTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_screen);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Falls back to level 1 when the intent carries no "level" extra.
        level = getIntent().getIntExtra("level", 1);
        setTitle(String.format(Locale.getDefault(), "Matching Pairs - Level %d", level));
        // Taken on every onCreate, so a recreated activity records a new start time even though
        // the board fragment survives the recreation.
        startDateTime = new Utils().convertDatetoString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        // Adds the board only on a fresh start. After recreation the fragment manager restores the
        // existing board, and replacing it would throw away the game in progress.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.board_container, new MediumBoardFragment()).commit();
        }
    }

    public int getLevel() {
        return level;
    }

    /**
     * Called by the board when every pair is matched.
     */
    void levelCompleted(int score) {
        // A failed save is logged and reported with a toast, but the completion dialog below is
        // still shown.
        try {
            DiversionActivity.saveLevel(getApplication(), "Matching_pairs", "Matching Pairs", level, score, startDateTime);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg), "in saving the level"), Toast.LENGTH_SHORT).show();
        }
        // Not cancelable, so the dialog can only be closed with OK, which leads to the main menu.
        new AlertDialog.Builder(this)
                .setTitle("Well done")
                .setMessage(String.format(Locale.getDefault(), "You completed Level %d with %d points", level, score))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startPrevActivity();
                    }
                })
                .show();
    }

    @Override
    public void onBackPressed() {
        startPrevActivity();
    }

    /**
     * Starts the main menu explicitly rather than only finishing, then finishes so this level
     * screen is not left on the back stack.
     */
    public void startPrevActivity() {
        Intent intent = new Intent(this, MainMenuActivity.class);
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
