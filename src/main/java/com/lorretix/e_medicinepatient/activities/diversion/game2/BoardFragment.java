package com.lorretix.e_medicinepatient.activities.diversion.game2;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorretix.e_medicinepatient.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Matching pairs board. Cards lie face down; two are turned at a time. A matching pair stays face
 * up, a miss turns back after a short look, and when every pair is matched the host
 * GameScreenActivity ends the level. The score is 10 points a pair less one a miss, never below 0.
 */
public class BoardFragment extends Fragment {
    static final long MISS_DELAY = 800;
    private int[] cardSet;
    private Drawable cardBack;
    private int pairCount;
    private int matchedPairs;
    private int misses;
    private ImageButton firstCard;
    private boolean turningBack;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_board, container, false);
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Every ten levels share one set of Pairs: levels 1-10 use set 0, levels 491-500 set 49.
     */
    void initializeCards(int level) {
        cardSet = new Pairs().pairs.get((level - 1) / 10);
    }

    void setCardBack(Drawable cardBack) {
        this.cardBack = cardBack;
    }

    void setPairCount(int pairCount) {
        this.pairCount = pairCount;
    }

    int calculateCardWidth(int gridWidth, double factor) {
        return (int) (getResources().getDisplayMetrics().widthPixels / (gridWidth * factor));
    }

    /**
     * pairCount faces drawn from the set without repeats, each twice, in random order.
     */
    static List<Integer> dealCards(int[] set, int pairCount, Random random) {
        List<Integer> faces = new ArrayList<>();
        for (int id : set) {
            faces.add(id);
        }
        Collections.shuffle(faces, random);
        List<Integer> cards = new ArrayList<>(faces.subList(0, pairCount));
        cards.addAll(cards);
        Collections.shuffle(cards, random);
        return cards;
    }

    void addButtonsToGrid(GridLayout gridLayout, int width, int height, int cardWidth) {
        gridLayout.setColumnCount(width);
        for (int face : dealCards(cardSet, pairCount, new Random())) {
            final ImageButton card = new ImageButton(getActivity());
            card.setTag(face);
            card.setScaleType(ImageView.ScaleType.FIT_CENTER);
            showBack(card);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = cardWidth;
            params.height = cardWidth;
            params.setMargins(4, 4, 4, 4);
            card.setLayoutParams(params);
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    turnCard(card);
                }
            });
            gridLayout.addView(card);
        }
    }

    private void showBack(ImageButton card) {
        Drawable.ConstantState state = cardBack.getConstantState();
        card.setImageDrawable(state != null ? state.newDrawable(getResources()) : cardBack);
    }

    /**
     * Matched cards are disabled; clicks on them, on the card already up, or while a miss is
     * showing are ignored.
     */
    private void turnCard(final ImageButton card) {
        if (turningBack || card == firstCard || !card.isEnabled()) {
            return;
        }
        card.setImageResource((Integer) card.getTag());
        if (firstCard == null) {
            firstCard = card;
            return;
        }
        final ImageButton first = firstCard;
        firstCard = null;
        if (first.getTag().equals(card.getTag())) {
            first.setEnabled(false);
            card.setEnabled(false);
            if (++matchedPairs == pairCount && getActivity() != null) {
                ((GameScreenActivity) getActivity()).levelCompleted(Math.max(0, pairCount * 10 - misses));
            }
        } else {
            misses++;
            turningBack = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showBack(first);
                    showBack(card);
                    turningBack = false;
                }
            }, MISS_DELAY);
        }
    }
}
