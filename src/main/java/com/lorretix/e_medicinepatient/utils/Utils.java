/*
 * Holds stateless helpers shared across the app. They read connection settings from the bundled
 * api.properties asset and hash passwords for UserLogin. They also convert dates, queue file
 * downloads and reach the DAO session through the App class. Others build alert and progress
 * dialogs, or store one string in the "App" preference file. Every method creates what it needs on
 * each call, so instances hold no state and can be made with new Utils() wherever needed.
 */
package com.lorretix.e_medicinepatient.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.models.DaoSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import static android.content.Context.MODE_PRIVATE;

public class Utils
{
    public boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only checks that some network is active, not that the server can be reached.
        return connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null;
    }

    public String getApiUrl(Context context)
    {
        Properties properties = new Properties();
        AssetManager assetManager = context.getAssets();
        try
        {
            // The asset is read again on every call. If it is missing or unreadable, the empty
            // Properties give null.
            InputStream inputStream = assetManager.open("api.properties");
            properties.load(inputStream);
            inputStream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return properties.getProperty("URL");
    }

    public String getHost(Context context)
    {
        Properties properties = new Properties();
        AssetManager assetManager = context.getAssets();
        try
        {
            InputStream inputStream = assetManager.open("api.properties");
            properties.load(inputStream);
            inputStream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Same loading as getApiUrl, but this reads the HOST key instead.
        return properties.getProperty("HOST");
    }

    public String getHash(String password)
    {
        try
        {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Password text is encoded as UTF-8 before hashing, so the same characters always give
            // the same digest.
            final byte[] hash = digest.digest(password.getBytes(StandardCharsets.UTF_8));
            // The result is the 32 digest bytes written as signed decimals in brackets, such as
            // "[12, -7, ...]". verify_user compares this exact text with the stored value, so
            // changing the format breaks every existing login.
            return Arrays.toString(hash);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        // If SHA-256 is unavailable, the input is returned unchanged.
        return password;
    }

    public String convertDatetoString(long date, String format)
    {
        DateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        // Formats in the device's default time zone and locale.
        return dateFormat.format(date);
    }

    public Date convertStringtoDate(String date, String format)
    {
        DateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        // Parsing uses the fixed Asia/Calcutta zone, whatever the device zone is.
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));
        try
        {
            return dateFormat.parse(date);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        // Null means the text did not match the format; callers must check for it.
        return null;
    }

    public void download(Context context, List<String> Urls, String subDir)
    {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        for (String url : Urls)
        {
            Uri uri = Uri.parse(url);
            // File is used only to take the last path segment as the file name. For example, a URL
            // ending in /files/report.pdf saves as report.pdf.
            File file = new File(url);

            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            // Downloads may run over Wi-Fi or mobile data, including metered connections.
            request.setAllowedOverMetered(true);
            request.setTitle("E-medicine Download");
            request.setDescription("Downloading " + file.getName());
            // Files go to the app's own external files directory under subDir. A later URL with
            // the same last segment targets the same name.
            request.setDestinationInExternalFilesDir(context, subDir, file.getName());

            // Without a DownloadManager, each request is built but never queued, and no error is
            // raised.
            if (downloadManager != null)
            {
                downloadManager.enqueue(request);
            }

        }
    }

    public DaoSession getDaoSession(Application application)
    {
        // Throws ClassCastException if the application class is not App.
        return ((App)application).getDaoSession();
    }

    @SuppressLint("InflateParams")
    public AlertDialog.Builder showProgressDialog(Context context, String msg)
    {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View progressLayout = null;
        if (layoutInflater != null)
        {
            progressLayout = layoutInflater.inflate(R.layout.progress_layout, null);
            TextView msg_tv = progressLayout.findViewById(R.id.msg_tv);
            msg_tv.setText(msg);
        }
        // If no inflater was found, the view is null and the dialog has no message.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_MaterialComponents_Light_Dialog_Alert);
        builder.setView(progressLayout);
        builder.setCancelable(false);
        return builder;
    }

    public void exitDialog(Context context)
    {
        new AlertDialog.Builder(context)
                .setMessage("Do you really want to exit?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ((Activity) context).finishAffinity();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    public void messageDialog(Context context, String message, String title)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        // The title is set on the built dialog, after create. Touching outside does not close it,
        // but the OK button and the back button still do.
        dialog.setTitle(title);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void saveAppInfo(Context context, String data)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("App", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("data", data);
        editor.apply();
    }

    public String getAppInfo(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("App", MODE_PRIVATE);
        return sharedPreferences.getString("data", null);
    }

    public void removeAppInfo(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("App", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Storing null for the key removes it, so getAppInfo then returns its null default.
        editor.putString("data", null);
        editor.apply();
    }
}
