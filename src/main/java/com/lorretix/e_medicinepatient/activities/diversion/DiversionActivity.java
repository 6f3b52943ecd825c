/*
 * Shows the menu of the two games and holds saveLevel, the static helper that both games call when
 * a level is solved. Each menu choice replaces this screen with the game's level picker. Back and
 * up both return to StartActivity. saveLevel writes to the local greenDAO database: at most one
 * completion row per game and level, and a usage row on every call.
 */
package com.lorretix.e_medicinepatient.activities.diversion;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.activities.diversion.game1.LevelsActivity;
import com.lorretix.e_medicinepatient.activities.diversion.game2.MainMenuActivity;
import com.lorretix.e_medicinepatient.activities.profile.StartActivity;
import com.lorretix.e_medicinepatient.adapters.DiversionOptionsAdapter;
import com.lorretix.e_medicinepatient.models.AttentionDiversionUsage;
import com.lorretix.e_medicinepatient.models.CompletedLevels;
import com.lorretix.e_medicinepatient.models.CompletedLevelsDao;
import com.lorretix.e_medicinepatient.models.DaoSession;
import com.lorretix.e_medicinepatient.models.Prescription;
import com.lorretix.e_medicinepatient.models.PrescriptionDao;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Lists the two attention diversion games: position 0 opens the jigsaw puzzle levels, 1 the
 * matching pairs levels.
 */
public class DiversionActivity extends AppCompatActivity {
    /**
     * Menu list; each row is drawn by DiversionOptionsAdapter from Options.
     */
    ListView diversionOptionsLv;
    ArrayList<String> Options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diversion);
        setTitle("Attention Diversion");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        diversionOptionsLv = findViewById(R.id.diversion_options);
        // A failure while building the menu is logged to Crashlytics and shown as a toast instead
        // of crashing the screen.
        try {
            Options = new ArrayList<>();
            Options.add("Jigsaw Puzzle");
            Options.add("Matching Pairs");
            diversionOptionsLv.setAdapter(new DiversionOptionsAdapter(this, Options));
            diversionOptionsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 opens the jigsaw level picker. Any other position opens the
                    // matching-pairs menu.
                    Intent intent = new Intent(DiversionActivity.this, position == 0 ? LevelsActivity.class : MainMenuActivity.class);
                    startActivity(intent);
                    // This screen closes; the games navigate back through explicit intents.
                    finish();
                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(DiversionActivity.this, String.format(getString(R.string.exception_err_msg), "in diversion options"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        startPrevActivity();
    }

    public void startPrevActivity() {
        Intent intent = new Intent(this, StartActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            startPrevActivity();
        }
        // Returns true for every item, so no menu item reaches the superclass.
        return true;
    }

    /**
     * Records a solved level: one CompletedLevels row per game and level (what the level pickers
     * read to unlock the next one) and a usage row for every play, tied to the latest prescription
     * and uploaded by the sync screen.
     */
    public static void saveLevel(Application application, String completedName, String usageName, int level, int score, String startDateTime) {
        // completedName keys the unlock row and usageName labels the usage row. The jigsaw game
        // passes "Jigsaw_Puzzle" and "Jigsaw Puzzle" respectively.
        Utils utils = new Utils();
        DaoSession daoSession = utils.getDaoSession(application);
        QueryBuilder<CompletedLevels> completed = daoSession.getCompletedLevelsDao().queryBuilder();
        // Both name and level must match. Replaying a solved level adds no second completion row.
        if (completed.where(completed.and(CompletedLevelsDao.Properties.Game_level.eq(level), CompletedLevelsDao.Properties.Game_name.eq(completedName))).count() == 0) {
            CompletedLevels completedLevel = new CompletedLevels();
            completedLevel.setGame_name(completedName);
            completedLevel.setGame_level(level);
            daoSession.getCompletedLevelsDao().insert(completedLevel);
        }
        // The newest prescription is taken by descending local Id, limited to one row.
        List<Prescription> prescriptions = daoSession.getPrescriptionDao().queryBuilder().orderDesc(PrescriptionDao.Properties.Id).limit(1).list();
        AttentionDiversionUsage usage = new AttentionDiversionUsage();
        usage.setGame_name(usageName);
        usage.setGame_level(level);
        usage.setScore(score);
        usage.setStart_date_time(startDateTime);
        // End time is now, in the same pattern the games use for startDateTime.
        usage.setEnd_date_time(utils.convertDatetoString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        // With no prescription stored, the usage row keeps no prescription id.
        if (prescriptions.size() > 0) {
            usage.setPrescription_id(prescriptions.get(0).getPrescription_id());
        }
        // Inserted on every call, even when the level was already completed.
        daoSession.getAttentionDiversionUsageDao().insert(usage);
    }
}
