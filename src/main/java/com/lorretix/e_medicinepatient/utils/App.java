/*
 * Opens the app-wide greenDAO session on start and asks for the password again when the user comes
 * back after leaving the app. A counter of started screens notices when the last one stops and
 * sets the lock flag through UserLogin; the next screen started clears the flag and, for a
 * logged-in user, shows the lock code dialog.
 */
package com.lorretix.e_medicinepatient.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lorretix.e_medicinepatient.models.DaoMaster;
import com.lorretix.e_medicinepatient.models.DaoSession;

public class App extends Application
{
    private DaoSession daoSession;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Opened once per process; every getDaoSession caller shares this session on the named
        // database.
        daoSession = DaoMaster.newDevSession(this, "e_medicine_db");
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
        {
            // Started screens; at 0 the app has been left. The screen left last asks a logged-in
            // user for the password when the app comes back to it, also in a new process.
            private int started;

            @Override
            public void onActivityStarted(Activity activity)
            {
                UserLogin userLogin = new UserLogin();
                if (started++ == 0 && userLogin.getLockCode(activity))
                {
                    userLogin.setLockCode(activity, false);
                    if (userLogin.isLogged(activity))
                        userLogin.showLockCodeDialog(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity)
            {
                // A rotation stops and restarts the screen while the count briefly reaches 0, so
                // it is not taken as leaving the app.
                if (--started == 0 && !activity.isChangingConfigurations())
                    new UserLogin().setLockCode(activity, true);
            }

            @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    public DaoSession getDaoSession()
    {
        return daoSession;
    }
}
