/*
 * Turns a downloaded PDF into one PNG per page in the cache and shows those images in a grid.
 * onCreate reads the extras, sizes each page to its column width and hands the image paths to
 * ImageAdapter. A failure while rendering is logged to Crashlytics, shown in a toast and leads
 * back, the same way the back button does: through startPrevActivity, which reopens
 * CounsellingActivity with the saved option.
 */
package com.lorretix.e_medicinepatient.render;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.activities.counselling.CounsellingActivity;
import com.lorretix.e_medicinepatient.adapters.ImageAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a downloaded PDF ("file" extra): each page is rendered to an image file and the pages are
 * laid out in a grid of "layout" columns (0 counts as one). Leaving returns to the counselling
 * list of the "option" extra.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Kept from the launching intent so startPrevActivity can hand it back to CounsellingActivity.
     */
    String option;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_render_pdf);

        Bundle extras = getIntent().getExtras();
        option = extras.getString("option");
        File file = new File(extras.getString("file"));
        // A missing or zero "layout" extra reads as 0 and becomes one column, which also keeps the
        // width division below from dividing by zero.
        int columns = Math.max(1, extras.getInt("layout"));

        GridView pagesGv = findViewById(R.id.pages);
        pagesGv.setNumColumns(columns);
        try {
            // Each page is rendered at the screen width shared out over the columns, e.g. 1080 px
            // over 3 columns gives 360 px wide page images.
            List<String> pages = renderPages(file, getResources().getDisplayMetrics().widthPixels / columns);
            pagesGv.setAdapter(new ImageAdapter(this, pages, true));
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format("Unable to open %s", file.getName()), Toast.LENGTH_LONG).show();
            startPrevActivity();
        }
    }

    private List<String> renderPages(File file, int width) throws Exception {
        // Emptied on every open, so page images of earlier documents don't pile up in the cache.
        File pagesDir = new File(getCacheDir(), "pages");
        if (pagesDir.exists()) {
            for (File old : pagesDir.listFiles())
                old.delete();
        } else {
            pagesDir.mkdirs();
        }
        List<String> pages = new ArrayList<>();
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer = new PdfRenderer(descriptor);
        try {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // The height keeps the page's aspect ratio in integer math: a 612 x 792 page at
                // width 360 gets 360 * 792 / 612 = 465 px.
                Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                // PdfRenderer draws only the page content, so the bitmap is filled white first;
                // otherwise blank areas would stay transparent.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // PdfRenderer allows one open page at a time, so each page is closed before the
                // next is opened.
                page.close();
                File pageFile = new File(pagesDir, String.format("%s_%d.png", file.getName(), i));
                FileOutputStream out = new FileOutputStream(pageFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                bitmap.recycle();
                pages.add(pageFile.getPath());
            }
        } finally {
            renderer.close();
            descriptor.close();
        }
        return pages;
    }

    @Override
    public void onBackPressed() {
        startPrevActivity();
    }

    public void startPrevActivity() {
        Intent intent = new Intent(this, CounsellingActivity.class);
        intent.putExtra("option", option);
        startActivity(intent);
        finish();
    }
}
