/*
 * Lists matching-pairs levels as cards and lets a level open only once the level numbered one
 * below it has a completion record in the greenDAO database. Binding a card counts records for its
 * own level to set a one-star rating. Tapping counts records for the previous level, then either
 * starts the pairs game screen with the level as an extra and finishes the host, or shows a Toast
 * naming the level still to complete. The context must be an Activity for that finish call to
 * work.
 */
package com.lorretix.e_medicinepatient.adapters;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.activities.diversion.game2.GameScreenActivity;
import com.lorretix.e_medicinepatient.models.CompletedLevels;
import com.lorretix.e_medicinepatient.models.CompletedLevelsDao;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.util.List;
import java.util.Locale;

import org.greenrobot.greendao.query.QueryBuilder;

public class RecyclerPairAdapter extends RecyclerView.Adapter<RecyclerPairAdapter.MyViewHolder> {
    private Context mContext;
    /**
     * Level numbers in card order; gating is by numeric predecessor, so the level before 4 is
     * always 3, whatever precedes it in this list.
     */
    private List<Integer> mData;

    public RecyclerPairAdapter(Context mContext, List<Integer> mData) {
        this.mContext = mContext;
        this.mData = mData;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.puzzle_level_card_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        final int level = this.mData.get(position);
        holder.levelNumber.setText(String.format(Locale.getDefault(), "LEVEL %d", level));
        // The rating shows 1 when a record for this level exists and 0 otherwise; each bind costs
        // one count query.
        holder.levelStatus.setRating(is_level_completed(level) ? 1 : 0);

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Level 1 passes 0 here and is always allowed; level 5 needs a record for level 4.
                if (is_prev_level_completed(level - 1)) {
                    Intent i = new Intent(mContext, GameScreenActivity.class);
                    i.putExtra("level", level);
                    mContext.startActivity(i);
                    ((Activity) mContext).finish();
                } else {
                    // The message names both levels, e.g. tapping level 5 without level 4 done
                    // asks to complete Level 4 to start Level 5.
                    String info = String.format(Locale.getDefault(), "Please complete Level %d to start Level %d ", level - 1, level);
                    Toast.makeText(mContext, info, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Any number below 1 is treated as done, which keeps the lowest level unlocked without a
     * database query.
     */
    private boolean is_prev_level_completed(int prevLevel) {
        if (prevLevel > 0) {
            return is_level_completed(prevLevel);
        }

        return true;
    }

    private boolean is_level_completed(int level) {
        QueryBuilder<CompletedLevels> completedQuery = new Utils().getDaoSession((Application) mContext.getApplicationContext()).getCompletedLevelsDao().queryBuilder();
        // Matches only records whose game name is "Matching_pairs", so jigsaw progress at the same
        // level number does not unlock anything here.
        return completedQuery.where(completedQuery.and(CompletedLevelsDao.Properties.Game_level.eq(level), CompletedLevelsDao.Properties.Game_name.eq("Matching_pairs"))).count() > 0;
    }

    @Override
    public int getItemCount() {
        return this.mData.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView levelNumber;
        RatingBar levelStatus;
        CardView cardView;

        MyViewHolder(View itemView) {
            super(itemView);
            levelNumber = itemView.findViewById(R.id.levelNumber);
            levelStatus = itemView.findViewById(R.id.levelStatus);
            cardView = itemView.findViewById(R.id.puzzleCardView);
        }
    }
}
