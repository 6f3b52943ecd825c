/*
 * Lays out the cards for one level of the pair-matching game on top of BoardFragment. The level
 * comes from the hosting GameScreenActivity, and setPairs turns its last digit into a grid size.
 * That size sets the row count, the number of pairs and the card width passed to addButtonsToGrid.
 */
package com.lorretix.e_medicinepatient.activities.diversion.game2;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import androidx.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.lorretix.e_medicinepatient.R;

public class MediumBoardFragment extends BoardFragment {
    static final String TAG = "MediumBoard";
    /**
     * Columns and rows of the board; both stay 0 until setPairs runs.
     */
    private int GRID_WIDTH;
    private int GRID_HEIGHT;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = super.onCreateView(inflater, container, savedInstanceState);

        GameScreenActivity mainActivity = (GameScreenActivity) getActivity();
        // With no hosting activity or no inflated view there is nothing to lay out, so the base
        // view is returned unchanged.
        if (mainActivity == null || view == null) {
            return view;
        }

        try {
            int level = mainActivity.getLevel();
            initializeCards(level);
            // This must run before the grid is sized below; otherwise the row count and pair count
            // would use 0.
            setPairs(level);

            Resources res = getActivity().getResources();
            GridLayout gridLayout = view.findViewById(R.id.boardLayout);

            gridLayout.setRowCount(GRID_HEIGHT);

            setCardBack(res.getDrawable(R.drawable.med_button_back));
            // Every grid from setPairs has an even cell count, so this divides exactly; for
            // example, level 23 gives 2x3, 6 cards and 3 pairs.
            int pairCount = (GRID_HEIGHT * GRID_WIDTH) / 2;
            setPairCount(pairCount);

            // Levels ending in 8 or 0 are the 6-row boards (6x3 and 6x4); they pass 2.5 instead of
            // 1.3 as the second argument to calculateCardWidth.
            if (level % 10 == 8 || level % 10 == 0) {
                addButtonsToGrid(gridLayout, GRID_WIDTH, GRID_HEIGHT, (calculateCardWidth(GRID_WIDTH,2.5)));
            } else {
                addButtonsToGrid(gridLayout, GRID_WIDTH, GRID_HEIGHT, (calculateCardWidth(GRID_WIDTH,1.3)));
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Picks the board by the level's last digit, so levels 7, 17, 27 and so on share the 4x4
     * board; a remainder of 0, or a negative one, falls to the default 6x4.
     */
    private void setPairs(int level) {
        switch (level%10) {
            case 1:
                GRID_HEIGHT = 1;
                GRID_WIDTH = 2;
                return;
            case 2:
                GRID_HEIGHT = 2;
                GRID_WIDTH = 2;
                return;
            case 3:
                GRID_HEIGHT = 2;
                GRID_WIDTH = 3;
                return;
            case 4:
                GRID_HEIGHT = 2;
                GRID_WIDTH = 4;
                return;
            case 5:
                GRID_HEIGHT = 2;
                GRID_WIDTH = 5;
                return;
            case 6:
                GRID_HEIGHT = 3;
                GRID_WIDTH = 4;
                return;
            case 7:
                GRID_HEIGHT = 4;
                GRID_WIDTH = 4;
                return;
            case 8:
                GRID_HEIGHT = 6;
                GRID_WIDTH = 3;
                return;
            case 9:
                GRID_HEIGHT = 4;
                GRID_WIDTH = 5;
                return;
            default:
                GRID_HEIGHT = 6;
                GRID_WIDTH = 4;
                return;
        }
    }

}
