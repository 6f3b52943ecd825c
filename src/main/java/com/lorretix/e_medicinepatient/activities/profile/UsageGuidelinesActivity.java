/*
 * Lists the images in the "guidelines" assets folder, sorts them by file name and builds one page
 * title per file from its name. Both lists go, with the folder path, to ViewPagerAdapter for a
 * swipeable pager. Any failure while listing or parsing is logged, and a toast is shown in place
 * of the pages.
 */
package com.lorretix.e_medicinepatient.activities.profile;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.adapters.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Pages through the guideline images in the assets folder "guidelines". A file named like
 * "1_masking_therapy.png" is shown in file order under the title "Masking therapy".
 */
public class UsageGuidelinesActivity extends AppCompatActivity
{
    private static final String IMAGES_PATH = "guidelines";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage_guidelines);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setTitle("Usage Guidelines");
        try
        {
            List<String> imgFiles = new ArrayList<>(Arrays.asList(getAssets().list(IMAGES_PATH)));
            // The sort compares strings, so "10_x.png" sorts before "2_x.png"; the pages follow
            // this order.
            Collections.sort(imgFiles);
            List<String> titles = new ArrayList<>();
            for (String file : imgFiles)
            {
                // Keeps the text between the first underscore and the last dot, so
                // "1_masking_therapy.png" gives "masking therapy". A name without an underscore
                // keeps everything before the dot. A name without a dot makes substring throw,
                // which ends in the catch below.
                String name = file.substring(file.indexOf('_') + 1, file.lastIndexOf('.')).replace('_', ' ');
                // Upper-cases only the first letter. An empty middle part, as in "1_.png", makes
                // substring(0, 1) throw.
                titles.add(name.substring(0, 1).toUpperCase() + name.substring(1));
            }
            ViewPager viewPager = findViewById(R.id.viewpager);
            // titles and imgFiles share indices, so entry i of each list describes the same page.
            viewPager.setAdapter(new ViewPagerAdapter(this, titles, imgFiles, IMAGES_PATH));
        }
        catch (Exception e)
        {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg), "in usage guidelines"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
