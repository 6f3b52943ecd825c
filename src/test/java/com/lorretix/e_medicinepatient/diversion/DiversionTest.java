/*
 * Drives the attention-diversion screens under Robolectric against the test backend, with a
 * patient who is logged in and subscribed. The patient reaches the diversion list through the
 * main-menu card, opens the jigsaw puzzle or matching pairs, and plays a level by clicking board
 * views. The tests then check the CompletedLevels and AttentionDiversionUsage rows, the end
 * dialog, which levels unlock, the sync post and the rankings. The navigation helpers
 * (fromMainMenu, openGame, level) chain into one another, and the checking helpers (assertPlayed,
 * finishDialog, solve) read the board through each child's Integer tag.
 */
package com.lorretix.e_medicinepatient.diversion;

import static com.lorretix.e_medicinepatient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.TestSupport;
import com.lorretix.e_medicinepatient.activities.diversion.DiversionActivity;
import com.lorretix.e_medicinepatient.activities.diversion.game1.LevelsActivity;
import com.lorretix.e_medicinepatient.activities.diversion.game1.MainActivity;
import com.lorretix.e_medicinepatient.activities.diversion.game2.GameScreenActivity;
import com.lorretix.e_medicinepatient.activities.diversion.game2.MainMenuActivity;
import com.lorretix.e_medicinepatient.activities.profile.StartActivity;
import com.lorretix.e_medicinepatient.activities.sync.MaskerUsageActivity;
import com.lorretix.e_medicinepatient.models.AttentionDiversionUsage;
import com.lorretix.e_medicinepatient.models.CompletedLevels;
import com.lorretix.e_medicinepatient.utils.App;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

/** J13: attention diversion, the jigsaw puzzle and matching pairs. */
@RunWith(RobolectricTestRunner.class)
public class DiversionTest
{
    /**
     * The application, used to read string resources and to build the intents that open a game
     * level directly.
     */
    private App app;

    @Before
    public void setUp()
    {
        // Started before any activity is built, because StartActivity fetches the prescription
        // from this backend.
        TestSupport.startBackend();
        app = (App) RuntimeEnvironment.getApplication();
        loggedIn(CODE, TOKEN);
        // Without a subscription StartActivity goes to recharge instead, as the rules test shows,
        // so a far-off expiry keeps the main menu reachable.
        subscribed("2099-12-31");
    }

    /** Main menu (the prescription comes from the backend) -> attention diversion card. */
    private DiversionActivity fromMainMenu()
    {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The card is clicked only once the prescription and both its medicines are stored; the
        // usage rows checked later carry that prescription's id, 501.
        waitUntil(() -> db().getPrescriptionDao().count() == 1 && db().getMedicinesDao().count() == 2);
        RecyclerView cards = start.findViewById(R.id.recyclerview_id);
        // Adapter position 1 is the attention diversion card.
        cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cardview_id).performClick();
        return next(start, DiversionActivity.class);
    }

    /**
     * Clicks the list item at option (0 opens the puzzle's levels, 1 the pairs menu) and returns
     * the activity that the click started, typed as picker.
     */
    private static <T extends Activity> T openGame(DiversionActivity diversion, int option, Class<T> picker)
    {
        ListView options = diversion.findViewById(R.id.diversion_options);
        shadowOf(options).performItemClick(option);
        return next(diversion, picker);
    }

    /**
     * Levels are numbered from 1, so level n sits at adapter position n-1. RecyclerView has no
     * view holder for positions it has not laid out, so the helper scrolls first and polls until
     * the holder exists.
     */
    private static RecyclerView.ViewHolder level(Activity picker, int recycler, int level)
    {
        RecyclerView levels = picker.findViewById(recycler);
        levels.scrollToPosition(level - 1);
        waitUntil(() -> levels.findViewHolderForAdapterPosition(level - 1) != null);
        return levels.findViewHolderForAdapterPosition(level - 1);
    }

    private static void finishDialog(String message)
    {
        // Reads the most recent dialog, so the game's end dialog must be the last one shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Both tables must hold exactly one row for level 1. The completed-levels row names the game
     * with an underscore, while the usage row uses the spaced name, records the score and
     * prescription 501, and has both its start and end times filled.
     */
    private void assertPlayed(String completed, String usage, int score)
    {
        List<CompletedLevels> levels = db().getCompletedLevelsDao().loadAll();
        assertEquals(1, levels.size());
        assertEquals(completed, levels.get(0).getGame_name());
        assertEquals(1, levels.get(0).getGame_level());
        List<AttentionDiversionUsage> rows = db().getAttentionDiversionUsageDao().loadAll();
        assertEquals(1, rows.size());
        assertEquals(usage, rows.get(0).getGame_name());
        assertEquals(1, rows.get(0).getGame_level());
        assertEquals(score, rows.get(0).getScore());
        assertEquals(Long.valueOf(501), rows.get(0).getPrescription_id());
        assertNotNull(rows.get(0).getStart_date_time());
        assertNotNull(rows.get(0).getEnd_date_time());
    }

    /**
     * The child's tag as an int. The puzzle tags each piece with its home slot; the pairs board
     * tags each card with its face's drawable id.
     */
    private static int tag(GridLayout board, int i)
    {
        return (Integer) board.getChildAt(i).getTag();
    }

    /** Puts every piece in its place by the game's own taps; returns the swaps made. */
    private static int solve(GridLayout board)
    {
        // Sorts the board by swaps. For each slot i not yet holding piece i, it finds the later
        // slot j that does hold it and taps i then j. Once slot i is right the inner loop stops,
        // so each slot takes at most one swap. Example with tags [2,0,1]: swapping slots 0 and 1
        // gives [0,2,1], then swapping slots 1 and 2 gives [0,1,2], so the result is 2.
        int moves = 0;
        for (int i = 0; i < board.getChildCount(); i++)
            for (int j = i + 1; j < board.getChildCount() && tag(board, i) != i; j++)
                if (tag(board, j) == i)
                {
                    board.getChildAt(i).performClick();
                    board.getChildAt(j).performClick();
                    moves++;
                }
        return moves;
    }

    @Test
    public void jigsawLevelSolvedFromTheMainMenuUnlocksTheNext()
    {
        DiversionActivity diversion = fromMainMenu();
        ListView options = diversion.findViewById(R.id.diversion_options);
        // The first option's info text must be the puzzle description.
        assertEquals(app.getString(R.string.puzzle_info), ((TextView) options.getAdapter().getView(0, null, options).findViewById(R.id.info_text)).getText());
        LevelsActivity levels = openGame(diversion, 0, LevelsActivity.class);
        level(levels, R.id.puzzleLevelRecycler, 1).itemView.performClick();
        MainActivity puzzle = next(levels, MainActivity.class);
        // Starting a level finishes the level picker, which is why a new picker is expected after
        // the end dialog.
        assertTrue(levels.isFinishing());

        GridLayout board = puzzle.findViewById(R.id.puzzleBoard);
        // Level 1 is a 3 by 3 board.
        assertEquals(9, board.getChildCount());
        int moves = solve(board);
        assertEquals("Moves: " + moves, ((TextView) puzzle.findViewById(R.id.puzzle_moves)).getText().toString());
        // For level 1 the stored score is 90 minus the swaps made; for example, 5 swaps store 85
        // points.
        assertPlayed("Jigsaw_Puzzle", "Jigsaw Puzzle", 90 - moves);
        finishDialog("You completed Level 1 in " + moves + " moves: " + (90 - moves) + " points");

        // Confirming the end dialog returns to a fresh level picker.
        LevelsActivity again = next(puzzle, LevelsActivity.class);
        // A rating of 1 on level 1 marks it as completed.
        assertEquals(1f, ((RatingBar) level(again, R.id.puzzleLevelRecycler, 1).itemView.findViewById(R.id.levelStatus)).getRating(), 0);
        level(again, R.id.puzzleLevelRecycler, 3).itemView.performClick();
        // Level 3 stays locked while level 2 is not done: the click only shows a toast and starts
        // nothing.
        assertEquals("Please complete Level 2 to start Level 3 ", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(again).getNextStartedActivity());
        level(again, R.id.puzzleLevelRecycler, 2).itemView.performClick();
        // Level 1 being done unlocks level 2, which opens a 4 by 4 board of 16 pieces.
        assertEquals(4 * 4, ((GridLayout) next(again, MainActivity.class).findViewById(R.id.puzzleBoard)).getChildCount());
    }

    @Test
    public void pairsLevelFromTheMainMenuIsStoredSyncedAndRanked() throws Exception
    {
        // Option 1 of the diversion list opens the pairs menu.
        MainMenuActivity menu = openGame(fromMainMenu(), 1, MainMenuActivity.class);
        level(menu, R.id.pairLevelRecycler, 1).itemView.performClick();
        GameScreenActivity game = next(menu, GameScreenActivity.class);
        GridLayout board = game.findViewById(R.id.boardLayout);
        // Level 1 has one pair, so tapping both cards ends the level with 10 points.
        assertEquals(2, board.getChildCount());
        board.getChildAt(0).performClick();
        board.getChildAt(1).performClick();
        assertPlayed("Matching_pairs", "Matching Pairs", 10);
        finishDialog("You completed Level 1 with 10 points");

        MainMenuActivity again = next(game, MainMenuActivity.class);
        level(again, R.id.pairLevelRecycler, 2).itemView.performClick();
        // Level 2 is unlocked now and starts the game with level extra 2.
        assertEquals(2, shadowOf(again).getNextStartedActivity().getIntExtra("level", 0));

        // Building MaskerUsageActivity runs the sync, which is complete once the local usage rows
        // have been removed.
        Robolectric.buildActivity(MaskerUsageActivity.class).setup();
        waitUntil(() -> db().getAttentionDiversionUsageDao().count() == 0);
        JSONObject synced = Backend.posted("diversion_usage").get(1);
        assertEquals(CODE, synced.getString("patient"));
        assertEquals(10, synced.getInt("score"));

        // The rank is shown in a view with the same id as the menu item, and it stays hidden until
        // the backend's reply arrives.
        shadowOf(again).clickMenuItem(R.id.rankings);
        TextView rank = again.findViewById(R.id.rankings);
        waitUntil(() -> rank.getVisibility() == View.VISIBLE);
        assertEquals("Your rank: 2", rank.getText().toString());
        assertEquals("Rank among 2 players", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens a pairs level straight from an intent, skipping the menu and its lock on unplayed
     * levels.
     */
    private GameScreenActivity pairsLevel(int level)
    {
        Intent intent = new Intent(app, GameScreenActivity.class).putExtra("level", level);
        return Robolectric.buildActivity(GameScreenActivity.class, intent).setup().get();
    }

    @Test
    public void pairsBoardAndPiecesFollowTheLevel()
    {
        // level, rows, columns, shapes of its set of Pairs (every ten levels share one set)
        Object[][] cases = {{1, 1, 2, "circle"}, {8, 6, 3, "circle"}, {10, 6, 4, "circle"}, {27, 4, 4, "square"},
                {495, 2, 5, "msg left heart"}};
        // Example: level 8 must give a 6 by 3 board of 18 cards, that is 9 pairs, all drawn from
        // the circle set.
        for (Object[] c : cases)
        {
            GameScreenActivity game = pairsLevel((Integer) c[0]);
            GridLayout board = game.findViewById(R.id.boardLayout);
            assertEquals(c[1], board.getRowCount());
            assertEquals(c[2], board.getColumnCount());
            // Every cell of the grid holds a card.
            assertEquals((Integer) c[1] * (Integer) c[2], board.getChildCount());
            Map<Integer, Integer> faces = new HashMap<>();
            for (int i = 0; i < board.getChildCount(); i++)
            {
                int face = tag(board, i);
                // The shape is the part of the face's drawable entry name before the first
                // underscore, and it must appear in the case's shape list.
                String shape = game.getResources().getResourceEntryName(face).split("_")[0];
                assertTrue(shape, ((String) c[3]).contains(shape));
                // Counts how often each face occurs; each must occur exactly twice.
                faces.merge(face, 1, Integer::sum);
            }
            for (int count : faces.values())
                assertEquals(2, count);
        }
    }

    /**
     * A card is face down when its drawable shares its constant state with the card-back drawable.
     */
    private static boolean faceDown(ImageView card)
    {
        return card.getDrawable().getConstantState() == card.getResources().getDrawable(R.drawable.med_button_back).getConstantState();
    }

    @Test
    public void aMatchStaysUpAndAMissTurnsBack()
    {
        // Level 2 has four cards in two pairs.
        GameScreenActivity game = pairsLevel(2);
        GridLayout board = game.findViewById(R.id.boardLayout);
        ImageView a = (ImageView) board.getChildAt(0), b = null, partner = null;
        // partner is the card whose face matches card 0, and b is the first card that does not
        // match it.
        for (int i = 1; i < 4; i++)
            if (tag(board, i) == tag(board, 0))
                partner = (ImageView) board.getChildAt(i);
            else if (b == null)
                b = (ImageView) board.getChildAt(i);
        assertTrue(faceDown(a) && faceDown(b));

        a.performClick();
        b.performClick();
        // Two unmatched cards both turn face up, and a third tap while they are up leaves partner
        // face down.
        assertFalse(faceDown(a) || faceDown(b));
        partner.performClick();
        assertTrue(faceDown(partner));
        // After one second the missed pair turns back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(faceDown(a) && faceDown(b));

        a.performClick();
        partner.performClick();
        // Tapping a card of a matched pair again changes nothing, and after the delay the pair
        // stays face up.
        a.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(faceDown(a) || faceDown(partner));
        // No completed level is recorded while one pair is still left.
        assertEquals(0, db().getCompletedLevelsDao().count());

        // Matched cards are disabled, so only the two cards of the remaining pair are tapped; with
        // the one miss above, the level ends scoring 19.
        for (int i = 1; i < 4; i++)
            if (board.getChildAt(i).isEnabled())
                board.getChildAt(i).performClick();
        assertEquals(19, db().getAttentionDiversionUsageDao().loadAll().get(0).getScore());
    }

    @Test
    public void jigsawBoardGrowsWithTheLevelAndTapsSwapPieces()
    {
        Intent intent = new Intent(app, MainActivity.class).putExtra("level", 4);
        // Level 4 opens a 6 by 6 board, so the puzzle is started directly with level extra 4.
        MainActivity puzzle = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        GridLayout board = puzzle.findViewById(R.id.puzzleBoard);
        TextView moves = puzzle.findViewById(R.id.puzzle_moves);
        assertEquals(6, board.getColumnCount());
        assertEquals(36, board.getChildCount());
        boolean inOrder = true;
        for (int i = 0; i < 36; i++)
            inOrder &= tag(board, i) == i;
        // The board must start shuffled, not already in order.
        assertFalse(inOrder);

        board.getChildAt(0).performClick();
        // Tapping the same piece twice swaps nothing and counts no move.
        board.getChildAt(0).performClick();
        assertEquals("Moves: 0", moves.getText().toString());
        int first = tag(board, 0), second = tag(board, 5);
        board.getChildAt(0).performClick();
        // Tapping slot 0 and then slot 5 exchanges their tags and counts one move.
        board.getChildAt(5).performClick();
        assertEquals(second, tag(board, 0));
        assertEquals(first, tag(board, 5));
        assertEquals("Moves: 1", moves.getText().toString());
        // After the swap, the first tapped piece is back at full opacity.
        assertEquals(1f, board.getChildAt(0).getAlpha(), 0);
    }

    @Test
    public void rankingsBeforeAnySyncedScoreShowTheServersMessage()
    {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        shadowOf(menu).clickMenuItem(R.id.rankings);
        // With no synced pairs score, the rankings request ends in a toast carrying the server's
        // message, and the rank view stays hidden.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No Matching Pairs scores synced yet. Play and sync to get your rank", ShadowToast.getTextOfLatestToast());
        assertNotEquals(View.VISIBLE, menu.findViewById(R.id.rankings).getVisibility());
    }
}
