/*
 * Keeps the signed-in patient's state in two places: the User table reached through a DAO, and the
 * private preference files "User", "Lockcode" and "Sync". Login stores a code and a logged-in
 * flag, and getUniqueCode reads that code back as the user name. verify_user, isFCMSent and the
 * lock dialog all query the User table by that name. The lock dialog checks the typed password
 * against the stored hash and clears or keeps the lock. Any method that touches userDao needs an
 * instance built with the Application constructor.
 */
package com.lorretix.e_medicinepatient.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.models.User;
import com.lorretix.e_medicinepatient.models.UserDao;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

import static android.content.Context.MODE_PRIVATE;

public class UserLogin
{
    /**
     * Stays null when the no-argument constructor is used, so only the preference methods work on
     * such an instance.
     */
    private UserDao userDao;

    public UserLogin()
    {

    }

    public UserLogin(Application application)
    {
        // The Application must be the app's App class, because getDaoSession casts to it.
        userDao = new Utils().getDaoSession(application).getUserDao();
    }

    public UserDao getUserDao()
    {
        return userDao;
    }

    public boolean verify_user(String name, String password)
    {
        // The hash must use the same format the stored Password column was written with, or no row
        // can ever match.
        String passwordHash = new Utils().getHash(password);
        QueryBuilder<User> query = userDao.queryBuilder();
        // Both name and hash must match on one row, so a correct password for a different name
        // gives false.
        List<User> users = query.where(query.and(UserDao.Properties.Password.eq(passwordHash),
                UserDao.Properties.Name.eq(name))).list();
        return users.size() > 0;
    }

    public void save_user_info(Context context, String uniqueCode)
    {
        // Code and flag go in one edit, so one apply writes both.
        SharedPreferences sharedPreferences = context.getSharedPreferences("User", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("code",uniqueCode);
        editor.putBoolean("islogged",true);
        editor.apply();
    }

    public String getUniqueCode(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("User",MODE_PRIVATE);
        String code = sharedPreferences.getString("code","");
        // If no code was saved, this falls back to the name of the first User row, or null if the
        // table is empty.
        if (code == null || code.isEmpty())
        {
            List<User> users = userDao.queryBuilder().list();
            return users.size() > 0 ? users.get(0).getName() : null;
        }
        else return code;
    }

    public User getUser(String name)
    {
        List<User> users = userDao.queryBuilder().where(UserDao.Properties.Name.eq(name)).list();
        // Duplicate names give the first row that the query returns.
        return users.size() > 0 ? users.get(0) : null;
    }

    public boolean hasUser()
    {
        return userDao.queryBuilder().list().size() > 0;
    }

    public String getToken(String name)
    {
        User user = getUser(name);
        return user != null ? user.getToken() : null;
    }

    public boolean getLockCode(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Lockcode",MODE_PRIVATE);
        // The key is the calling activity's class name, so each screen keeps its own flag; the
        // context must be an Activity or the cast throws. Returns false when the screen was never
        // set.
        return sharedPreferences.getBoolean(((Activity) context).getLocalClassName(),false);
    }

    public void setLockCode(Context context, boolean missed)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Lockcode",MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(((Activity) context).getLocalClassName(),missed);
        editor.apply();
    }

    @SuppressLint("ResourceType")
    public void showLockCodeDialog(Context context)
    {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // If no inflater is available, nothing is shown and the screen stays as it is.
        if (layoutInflater != null)
        {
            @SuppressLint("InflateParams") final View finalLockCodelayout = layoutInflater.inflate(R.layout.lock_code,null);
            // Not cancelable, so the user must either unlock or leave the screen.
            builder.setMessage("Enter your password").setView(finalLockCodelayout).setCancelable(false)
                    .setPositiveButton("Unlock", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EditText editText = finalLockCodelayout.findViewById(R.id.password);
                            // A fresh instance with a DAO is built here, so verification works
                            // even if this object came from the no-argument constructor.
                            UserLogin userLogin = new UserLogin(((Activity) context).getApplication());
                            // The name comes from getUniqueCode, so the password is checked
                            // against the logged-in user's row.
                            if (userLogin.verify_user(getUniqueCode(context), editText.getText().toString()))
                            {
                                setIslogged(context,true);
                                dialog.cancel();
                            }
                            else
                            {
                                Toast.makeText(context, "Incorrect Password", Toast.LENGTH_SHORT).show();
                                // A wrong password opens a new dialog, so the user keeps being
                                // asked until it is right or they cancel.
                                showLockCodeDialog(context);
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ((Activity) context).finish();
                        }
                    })
                    .show();
        }
    }

    public void saveLastSync(Context context, Long timestamp)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Sync",MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("date",timestamp);
        editor.apply();
    }

    public Long getLastSync(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Sync",MODE_PRIVATE);
        // Returns 0 when no sync has been saved yet, so callers can treat 0 as "never synced".
        return sharedPreferences.getLong("date",0L);
    }

    public void setIslogged(Context context, boolean value)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("User", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("islogged",value);
        editor.apply();
    }

    public boolean isLogged(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("User",MODE_PRIVATE);
        return sharedPreferences.getBoolean("islogged",false);
    }

    public boolean isFCMSent(Context context)
    {
        QueryBuilder<User> query = userDao.queryBuilder();
        // True only if the current user's row has Is_fcm_sent set; with no row found it is false.
        List<User> users = query.where(query.and(UserDao.Properties.Name.eq(getUniqueCode(context)),
                UserDao.Properties.Is_fcm_sent.eq(true))).list();
        return users.size() > 0;
    }
}
