/*
 * Shows the profile menu: five labelled rows with icons, each of which opens a screen, shows the
 * latest subscription's end date or asks to log out. onCreate builds the label list and the icon
 * list in the same order and passes both to ProfileAdapter, and the click handler maps each row
 * position to its action, so all three must stay in step. Navigating to a screen, or going back or
 * up to StartActivity, finishes this activity.
 */
package com.lorretix.e_medicinepatient.activities.profile;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.adapters.ProfileAdapter;
import com.lorretix.e_medicinepatient.models.DaoSession;
import com.lorretix.e_medicinepatient.models.Subscription;
import com.lorretix.e_medicinepatient.models.SubscriptionDao;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ProfileActivity extends AppCompatActivity {

    ListView optionsList;

    @Override
    public void onBackPressed() {
        // Back skips the default handler and explicitly starts StartActivity.
        startPrevActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            startPrevActivity();
        }
        // Returns true for every item, not only home.
        return true;
    }

    private void startPrevActivity() {
        Intent intent = new Intent(this, StartActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        try {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            optionsList = findViewById(R.id.profile_list);
            ArrayList<String> options = new ArrayList<>();

            // These positions must match the switch cases below: 3 shows the subscription dialog
            // and 4 the logout prompt.
            options.add(0, "View/Edit Profile");
            options.add(1, "Change Password");
            options.add(2, "Change Doctor");
            options.add(3, "Subscription");
            options.add(4, "Logout");

            setTitle("Profile Options");
            ArrayList<Drawable> drawables = new ArrayList<>();
            // Icons are added in the same order as the labels, because the adapter pairs the two
            // lists by index.
            drawables.add(getDrawable(R.drawable.edit_profile));
            drawables.add(getDrawable(R.drawable.change_password));
            drawables.add(getDrawable(R.drawable.change_doctor));
            drawables.add(getDrawable(R.drawable.subscription));
            drawables.add(getDrawable(R.drawable.logout));

            final ProfileAdapter adapter = new ProfileAdapter(this, options, drawables);
            optionsList.setAdapter(adapter);

            optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Intent intent;
                    // position is the tapped row's index in options.
                    switch (position) {
                        case 0:
                            intent = new Intent(ProfileActivity.this, EditProfileActivity.class);
                            startNextActivity(intent);
                            break;
                        case 1:
                            intent = new Intent(ProfileActivity.this, PasswordActivity.class);
                            startNextActivity(intent);
                            break;
                        case 2:
                            intent = new Intent(ProfileActivity.this, ChangeDoctorActivity.class);
                            startNextActivity(intent);
                            break;
                        case 3:
                            showSubscription();
                            break;

                        case 4:
                            showLogoutDialog();
                            break;
                        // A position outside 0 to 4 relaunches this screen.
                        default:
                            intent = new Intent(ProfileActivity.this, ProfileActivity.class);
                            startNextActivity(intent);
                            break;
                    }
                }
            });
        } catch (Exception e) {
            // Errors while building the list are logged and reported by toast, and the screen
            // stays open with whatever was already set up.
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg), "in profile options"), Toast.LENGTH_SHORT).show();
        }

    }

    public void showLogoutDialog() {
        try {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.logout_message))
                    .setTitle("Logout")
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // mark the user as logged out when user presses yes
                            UserLogin userLogin = new UserLogin();
                            // Only the logged-in flag is cleared here, after which the user is
                            // sent to LoginActivity and this screen is finished.
                            userLogin.setIslogged(ProfileActivity.this, false);
                            Intent intent = new Intent(ProfileActivity.this, LoginActivity.class);
                            startNextActivity(intent);
                        }
                    })
                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) { // just dismiss the dialog
                            // NO only closes the dialog, and the menu stays open.
                            dialog.cancel();
                        }
                    })
                    .show();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    private void showSubscription() {
        try {
            Utils utils = new Utils();
            DaoSession daoSession = utils.getDaoSession((Application) getApplicationContext());
            SubscriptionDao subscriptionDao = daoSession.getSubscriptionDao();
            // Rows are sorted by Id descending with a limit of 1, so only the row with the highest
            // Id is read; for example, Ids 3, 7 and 5 give row 7.
            List<Subscription> subs = subscriptionDao.queryBuilder().orderDesc(SubscriptionDao.Properties.Id).limit(1).list();
            // With no rows, a toast appears instead of the dialog.
            if (subs.size() > 0) {
                Subscription subscription = subs.get(0);
                utils.messageDialog(this, String.format("Your subscription ends on %s", subscription.getExpiry_date()), "Subscription");
            } else {
                Toast.makeText(this, "No Subscription found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg), "in subscription info"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each navigation also finishes this activity, so back from the next screen does not land
     * here; screens returning to the menu start ProfileActivity anew.
     */
    public void startNextActivity(Intent intent) {
        startActivity(intent);
        finish();
    }
}
