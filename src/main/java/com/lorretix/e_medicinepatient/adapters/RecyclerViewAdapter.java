/*
 * Builds the home screen grid of feature cards from CardItem titles and thumbnails and turns a tap
 * into the start of a feature activity. The destination is chosen by the card's position alone, so
 * the order of the CardItem list decides which card opens which screen. The first two positions
 * are reachable only when the prescription table holds at least one entry whose appointment date
 * is today or later. Otherwise a short Snackbar reports that no prescriptions were found.
 */
package com.lorretix.e_medicinepatient.adapters;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.activities.bluetooth.DeviceScanActivity;
import com.lorretix.e_medicinepatient.activities.counselling.CounsellingOptionsActivity;
import com.lorretix.e_medicinepatient.activities.diversion.DiversionActivity;
import com.lorretix.e_medicinepatient.activities.masking.MaskingOptionsActivity;
import com.lorretix.e_medicinepatient.activities.profile.CardItem;
import com.lorretix.e_medicinepatient.activities.profile.MedicineUsageActivity;
import com.lorretix.e_medicinepatient.activities.profile.UsageGuidelinesActivity;
import com.lorretix.e_medicinepatient.activities.relaxation.RelaxationOptionsActivity;
import com.lorretix.e_medicinepatient.models.Prescription;
import com.lorretix.e_medicinepatient.models.PrescriptionDao;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder> {
    private Context mContext;
    /**
     * Order matters: indexes 0 to 6 map to fixed destinations in onBindViewHolder, and a card at
     * index 7 or beyond binds normally but does nothing when tapped.
     */
    private List<CardItem> mData;

    public RecyclerViewAdapter(Context mContext, List<CardItem> mData) {
        this.mContext = mContext;
        this.mData = mData;
    }

    @Override
    public RecyclerViewAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        LayoutInflater mInflater = LayoutInflater.from(mContext);
        view = mInflater.inflate(R.layout.cardview_item, parent, false);

        return new RecyclerViewAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerViewAdapter.MyViewHolder holder, final int position) {
        holder.tv_card_title.setText(mData.get(position).getTitle());
        holder.img_card_thumbnail.setImageResource(mData.get(position).getThumbnail());

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the bind-time position captured as final; it is compared with
                // hard-coded cases, not with any field of the CardItem.
                switch (position) {
                    case 0:
                        // The prescription check runs at tap time, so a prescription saved after
                        // binding takes effect without rebinding.
                        if (has_entries()) {
                            Intent i = new Intent(mContext, MaskingOptionsActivity.class);
                            mContext.startActivity(i);
                        } else {
                            Snackbar.make(view, "No Prescriptions found", Snackbar.LENGTH_SHORT).show();
                        }
                        break;
                    case 1:
                        if (has_entries()) {
                            Intent i = new Intent(mContext, DiversionActivity.class);
                            mContext.startActivity(i);
                        } else {
                            Snackbar.make(view, "No Prescriptions found", Snackbar.LENGTH_SHORT).show();
                        }
                        break;
                    case 2:
                        // Positions 2 to 6 open their screens with no prescription check.
                        Intent i = new Intent(mContext, CounsellingOptionsActivity.class);
                        mContext.startActivity(i);
                        break;
                    case 3:
                        Intent j = new Intent(mContext, RelaxationOptionsActivity.class);
                        mContext.startActivity(j);
                        break;
                    case 4:
                        Intent k = new Intent(mContext, MedicineUsageActivity.class);
                        mContext.startActivity(k);
                        break;
                    case 5:
                        Intent l = new Intent(mContext, DeviceScanActivity.class);
                        mContext.startActivity(l);
                        break;
                    case 6:
                        Intent m = new Intent(mContext, UsageGuidelinesActivity.class);
                        mContext.startActivity(m);
                        break;
                }
            }
        });
    }

    /**
     * Returns false at once for an empty table; otherwise it counts prescriptions whose
     * appointment date is on or after today.
     */
    private boolean has_entries() {
        Utils utils = new Utils();
        QueryBuilder<Prescription> prescription = utils.getDaoSession((Application) mContext.getApplicationContext()).getPrescriptionDao().queryBuilder();
        if (prescription.count() == 0)
            return false;

        // today's date in yyyy-MM-dd format
        String date  = utils.convertDatetoString(System.currentTimeMillis(), "yyyy-MM-dd");
        // The same query builder that was counted above is narrowed here; the date is compared as
        // a string, so the ordering holds when stored dates use the same zero-padded
        // year-month-day form, where a value one day past today sorts after today's string and
        // counts.
        return prescription.where(PrescriptionDao.Properties.Appointment_date.ge(date)).count() > 0;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tv_card_title;
        ImageView img_card_thumbnail;
        CardView cardView;

        MyViewHolder(View itemView) {
            super(itemView);
            tv_card_title = itemView.findViewById(R.id.startItemTitle);
            img_card_thumbnail = itemView.findViewById(R.id.startItem);
            cardView = itemView.findViewById(R.id.cardview_id);
        }
    }
}
