/*
 * Supplies ViewPager pages that each show a title from items and an image loaded from the app's
 * assets, with imgFiles giving each page's image file name under imagesPath. The two lists are
 * matched by index, and the page count comes from items alone.
 */
package com.lorretix.e_medicinepatient.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.lorretix.e_medicinepatient.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
    private Activity act;
    /**
     * imgFiles needs at least as many entries as items, since instantiateItem reads both at the
     * same index.
     */
    private List<String> items , imgFiles;
    private String imagesPath;

    public ViewPagerAdapter(Activity act, List<String> items, List<String> imgFiles, String imagesPath) {
        this.act = act;
        this.items = items;
        this.imgFiles = imgFiles;
        this.imagesPath = imagesPath;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
        // instantiateItem returns the page view itself as its key, so an identity comparison is
        // enough.
        return v == obj;
    }

    /**
     * Only the titles are replaced; the new list must still line up with imgFiles by index.
     */
    public void setItems(List<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container,int pos){
        String itemName = items.get(pos);
        String imgFileName = imgFiles.get(pos);
        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.tablayout_and_viewpager_adapter,container,false);

        ImageView logo = v.findViewById(R.id.imageViewLogo);
        AssetManager assets= act.getAssets();
        InputStream is;
        try {
            is = assets.open(String.format("%s/%s", imagesPath, imgFileName));
            BitmapFactory.Options bfo=new BitmapFactory.Options();
            // The first pass only reads the image size into bfo and returns no bitmap; reset()
            // then rewinds the stream so the full decode starts at the first byte.
            bfo.inJustDecodeBounds=true;
            BitmapFactory.decodeStream(is, new Rect(-1, -1, -1, -1),bfo);
            is.reset();
            bfo.inJustDecodeBounds = false;
            Bitmap bitmap=BitmapFactory.decodeStream(is, new Rect(-1, -1, -1, -1),
                    bfo);
            is.close();
            logo.setImageBitmap(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        TextView title = v.findViewById(R.id.title);
        title.setText(itemName);

        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container,int pos, Object obj){

        // The cast needs the root of tablayout_and_viewpager_adapter to be a RelativeLayout.
        container.removeView((RelativeLayout)obj);
    }
}
