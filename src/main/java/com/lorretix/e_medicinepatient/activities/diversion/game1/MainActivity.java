/*
 * onCreate reads the level and stamps the start time, then buildBoard cuts the picture into the
 * images array and creates one view per cell in pieces. order, images and pieces are parallel
 * state indexed by position, and order is the only part that changes during play. onPieceClicked
 * handles the two-tap selection, swaps entries of order, redraws both cells and checks for a win.
 * levelSolved saves through DiversionActivity.saveLevel and sends the player back to the level
 * picker.
 */
package com.lorretix.e_medicinepatient.activities.diversion.game1;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.activities.diversion.DiversionActivity;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.util.Locale;
import java.util.Random;

/**
 * The jigsaw puzzle: the level's picture is cut into a side x side grid (side = level + 2) and
 * shuffled. Tapping one piece and then another swaps them; the level is solved when every piece is
 * back in its place. The score is 10 points a piece less one a swap, never below 0.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Also read by LevelsActivity to decide how many levels to list.
     */
    public static final int LEVELS = 10;
    /**
     * Pictures repeat by level: level 6 uses index (6 - 1) % 5 = 0, the same picture as level 1.
     */
    private static final int[] PICTURES = {R.drawable.jigsaw_1, R.drawable.jigsaw_2, R.drawable.jigsaw_3, R.drawable.jigsaw_4, R.drawable.jigsaw_5};
    private int level;
    private int moves;
    /**
     * -1 means no piece is waiting for its partner.
     */
    private int selected = -1;
    private ImageView[] pieces;
    private Bitmap[] images;
    /**
     * order[position] is the index of the piece now shown at that position.
     */
    private int[] order;
    private String startDateTime;
    private TextView movesTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzle);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Falls back to level 1 when the intent carries no level.
        level = getIntent().getIntExtra("level", 1);
        setTitle(String.format(Locale.getDefault(), "Jigsaw Puzzle - Level %d", level));
        movesTv = findViewById(R.id.puzzle_moves);
        // Kept for the usage row written in levelSolved.
        startDateTime = new Utils().convertDatetoString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        try {
            buildBoard(findViewById(R.id.puzzleBoard));
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg), "in loading the puzzle"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Level 1 gives a 3x3 board of 9 pieces; level 10 gives 12x12 (144).
     */
    public static int getSide(int level) {
        return level + 2;
    }

    private void buildBoard(GridLayout board) {
        int side = getSide(level);
        Bitmap picture = BitmapFactory.decodeResource(getResources(), PICTURES[(level - 1) % PICTURES.length]);
        // Integer division drops the leftover pixels. For example, a 1000 px wide picture with
        // side 3 gives 333 px pieces, and the last pixel column is unused.
        int pieceWidth = picture.getWidth() / side;
        int pieceHeight = picture.getHeight() / side;
        // Each cell is 90% of the screen width split by side. For example, 1080 px with side 4
        // gives 972 / 4 = 243 px.
        int size = getResources().getDisplayMetrics().widthPixels * 9 / 10 / side;
        images = new Bitmap[side * side];
        pieces = new ImageView[side * side];
        order = shuffledOrder(side * side, new Random());
        board.setColumnCount(side);
        board.setRowCount(side);
        for (int i = 0; i < images.length; i++) {
            // Piece i is cut from column i % side and row i / side. With side 3, i = 5 is column
            // 2, row 1.
            images[i] = Bitmap.createBitmap(picture, (i % side) * pieceWidth, (i / side) * pieceHeight, pieceWidth, pieceHeight);
        }
        for (int position = 0; position < pieces.length; position++) {
            final int pos = position;
            ImageView piece = new ImageView(this);
            piece.setScaleType(ImageView.ScaleType.FIT_XY);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(1, 1, 1, 1);
            piece.setLayoutParams(params);
            piece.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPieceClicked(pos);
                }
            });
            pieces[position] = piece;
            // The view must be stored in pieces before showPiece, which reads it from the array.
            showPiece(position);
            board.addView(piece);
        }
        movesTv.setText(String.format(Locale.getDefault(), "Moves: %d", moves));
    }

    /**
     * A random permutation of 0..count-1 that is never already in order.
     */
    static int[] shuffledOrder(int count, Random random) {
        int[] order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        // The shuffle repeats until the result differs from the identity, so a board never starts
        // solved.
        while (isSolved(order)) {
            for (int i = count - 1; i > 0; i--) {
                // j ranges over 0..i inclusive, which lets an element stay in place.
                int j = random.nextInt(i + 1);
                int t = order[i];
                order[i] = order[j];
                order[j] = t;
            }
        }
        return order;
    }

    static boolean isSolved(int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] != i) {
                return false;
            }
        }
        return true;
    }

    /**
     * The view at a position shows the piece now there; its tag is that piece's own place.
     */
    private void showPiece(int position) {
        pieces[position].setImageBitmap(images[order[position]]);
        pieces[position].setTag(order[position]);
    }

    private void onPieceClicked(int position) {
        // The first tap selects a piece and dims it. The second tap restores the dim piece and
        // swaps the two, unless it hit the same piece, which only deselects.
        if (selected == -1) {
            selected = position;
            pieces[position].setAlpha(0.5f);
            return;
        }
        pieces[selected].setAlpha(1f);
        if (selected != position) {
            int t = order[selected];
            order[selected] = order[position];
            order[position] = t;
            showPiece(selected);
            showPiece(position);
            // Only real swaps count as moves; a deselect costs nothing.
            moves++;
            movesTv.setText(String.format(Locale.getDefault(), "Moves: %d", moves));
        }
        selected = -1;
        // Checked after every second tap, so the win is detected right after the swap that
        // completes the picture.
        if (isSolved(order)) {
            levelSolved();
        }
    }

    private void levelSolved() {
        // For example, level 1 has 9 pieces, so 12 swaps score 90 - 12 = 78. Level 10 has 144
        // pieces, starting from 1440.
        int score = Math.max(0, pieces.length * 10 - moves);
        try {
            // A failed save is reported, but the dialog still shows.
            DiversionActivity.saveLevel(getApplication(), "Jigsaw_Puzzle", "Jigsaw Puzzle", level, score, startDateTime);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg), "in saving the level"), Toast.LENGTH_SHORT).show();
        }
        // The dialog cannot be dismissed, so OK is the only way out, and it leads back to the
        // level picker.
        new AlertDialog.Builder(this)
                .setTitle("Puzzle solved")
                .setMessage(String.format(Locale.getDefault(), "You completed Level %d in %d moves: %d points", level, moves, score))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startPrevActivity();
                    }
                })
                .show();
    }

    @Override
    public void onBackPressed() {
        startPrevActivity();
    }

    /**
     * Returns to the level picker, which is rebuilt by its onCreate.
     */
    public void startPrevActivity() {
        Intent intent = new Intent(this, LevelsActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            startPrevActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
