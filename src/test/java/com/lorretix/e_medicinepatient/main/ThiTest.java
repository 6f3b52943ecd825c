/*
 * Tests the THI questionnaire, starting from the language choice in THIActivity's information
 * screen. THIActivity loads questions for the chosen language from the backend data and shows them
 * one at a time as radio options. It refuses Next or Submit when nothing is selected, and posts
 * the answers and a score under "thi". setUp starts the backend and logs in the patient CODE
 * before each test. Several tests change Backend.data() while a screen is open, to make a load or
 * a submit fail and then succeed. Answers are expected keyed by question id and sent as English
 * option texts whatever the language.
 */
package com.lorretix.e_medicinepatient.main;

import static com.lorretix.e_medicinepatient.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.TestSupport;
import com.lorretix.e_medicinepatient.activities.profile.StartActivity;
import com.lorretix.e_medicinepatient.activities.thi.THIActivity;
import com.lorretix.e_medicinepatient.activities.thi.THIInformationActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ThiTest
{
    /**
     * Declared in this class, this CODE hides the one from TestSupport's static import, so
     * loggedIn and Backend.patient(CODE) both use this patient.
     */
    private static final String CODE = "PT100002";

    @Before
    public void setUp()
    {
        TestSupport.startBackend();
        loggedIn(CODE, "4fb2c926bf5075ee96edb78b53442bbcfd8ac056");
    }

    /**
     * Assumes every child of the options group is a RadioButton; index 0 is the first option
     * shown.
     */
    private static RadioButton option(THIActivity thi, int index)
    {
        return (RadioButton) ((RadioGroup) thi.findViewById(R.id.options)).getChildAt(index);
    }

    /** Answers the questions shown in turn with the given option indices, pressing Next between them. */
    private static void answer(THIActivity thi, int... indices)
    {
        // Must start on question 1: the n-th index answers question n+1, and Next is pressed only
        // between answers, so the screen ends on the last answered question. For example,
        // answer(thi, 2, 1, 2) picks options 2, 1 and 2 on questions 1 to 3.
        for (int n = 0; n < indices.length; n++)
        {
            if (n > 0)
                thi.findViewById(R.id.next).performClick();
            assertEquals("Question " + (n + 1), text(thi, R.id.question_no));
            option(thi, indices[n]).performClick();
            assertTrue(option(thi, indices[n]).isChecked());
        }
    }

    /**
     * Returns a controller that has not been started, so each test chooses which lifecycle calls
     * to make.
     */
    private static ActivityController<THIActivity> english()
    {
        return Robolectric.buildActivity(THIActivity.class, new Intent(RuntimeEnvironment.getApplication(), THIActivity.class).putExtra("language", "English"));
    }

    @Test
    public void thiTestAsksEachQuestionAndSubmitsAllAnswers() throws Exception
    {
        THIInformationActivity info = Robolectric.buildActivity(THIInformationActivity.class).setup().get();
        // With no language picked, Start only shows a toast and opens nothing.
        info.findViewById(R.id.startThi).performClick();
        assertEquals("Please select a language", ShadowToast.getTextOfLatestToast());
        ((RadioButton) ((RadioGroup) info.findViewById(R.id.languageGroup)).getChildAt(0)).setChecked(true);
        info.findViewById(R.id.startThi).performClick();
        THIActivity thi = next(info, THIActivity.class);

        // Questions arrive asynchronously, so the label is polled rather than read once.
        waitUntil(() -> "Question 1".equals(text(thi, R.id.question_no)));
        thi.findViewById(R.id.next).performClick();
        assertEquals("Please select at least one answer", ShadowToast.getTextOfLatestToast());
        // Two answers and a Next reach question 3, the last one, where Next is hidden and only
        // Submit remains.
        answer(thi, 0, 0);
        thi.findViewById(R.id.next).performClick();
        assertEquals(View.GONE, thi.findViewById(R.id.next).getVisibility());
        // Question 3 is still unanswered, so Submit is refused and nothing is posted.
        thi.findViewById(R.id.submit).performClick();
        assertEquals("Please select atleast one answer", ShadowToast.getTextOfLatestToast());
        assertTrue(Backend.posted("thi").isEmpty());

        option(thi, 1).performClick();
        thi.findViewById(R.id.submit).performClick();
        waitUntil(thi::isFinishing);
        started(thi, StartActivity.class);
        JSONObject sent = Backend.posted("thi").get(0);
        // Keys are question ids; option 0 was sent as Yes and option 1 as No.
        assertEquals("{\"1\":\"Yes\",\"2\":\"Yes\",\"3\":\"No\"}", sent.getJSONObject("answers").toString());
        assertEquals(8, sent.getInt("score"));
        assertFalse(Backend.patient(CODE).getBoolean("thi_due"));
    }

    @Test
    public void hindiAnswersAreSentAsTheirEnglishOptions() throws Exception
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), THIActivity.class).putExtra("language", "Hindi");
        THIActivity thi = Robolectric.buildActivity(THIActivity.class, intent).setup().get();
        waitUntil(() -> "Question 1".equals(text(thi, R.id.question_no)));
        assertEquals("कभी-कभी", option(thi, 2).getText().toString());
        // Options 2, 1 and 2 arrive as Sometimes, No and Sometimes: the English texts at those
        // positions, not the Hindi labels shown.
        answer(thi, 2, 1, 2);
        thi.findViewById(R.id.submit).performClick();
        waitUntil(thi::isFinishing);
        JSONObject sent = Backend.posted("thi").get(0);
        assertEquals("{\"1\":\"Sometimes\",\"2\":\"No\",\"3\":\"Sometimes\"}", sent.getJSONObject("answers").toString());
        assertEquals("Hindi", sent.getString("language"));
    }

    @Test
    public void questionsLoadWhileTheUserIsAway()
    {
        ActivityController<THIActivity> screen;
        synchronized (Backend.class) // the stand-in answers once the user has left
        {
            // Setup, pause and stop all run while this thread holds the Backend class lock. The
            // questions can therefore be delivered only after the screen has stopped, and the
            // restart below checks that they still appear.
            screen = english().setup();
            screen.pause().stop();
        }
        screen.restart().start().resume();
        waitUntil(() -> "Question 1".equals(text(screen.get(), R.id.question_no)));
    }

    @Test
    public void aRefusedSubmitKeepsTheLastQuestion() throws Exception
    {
        THIActivity thi = english().setup().get();
        waitUntil(() -> "Question 1".equals(text(thi, R.id.question_no)));
        answer(thi, 0, 0, 0);
        JSONArray asked = Backend.data().getJSONObject("thi_questions").getJSONArray("English");
        // A copy of question 3 with id 4 makes the server's list one longer than what was
        // answered, so Submit is refused. Removing index 3 afterwards brings back the three
        // questions.
        asked.put(new JSONObject(asked.getJSONObject(2).toString()).put("id", 4)); // the stand-in asks one more
        thi.findViewById(R.id.submit).performClick();
        waitUntil(() -> toast("Please answer all questions"));
        asked.remove(3);
        // Choosing option 1 on question 3 before submitting again shows that the screen stayed on
        // the last question after the refusal.
        option(thi, 1).performClick();
        thi.findViewById(R.id.submit).performClick();
        waitUntil(thi::isFinishing);
        assertEquals("{\"1\":\"Yes\",\"2\":\"Yes\",\"3\":\"No\"}", Backend.posted("thi").get(0).getJSONObject("answers").toString());
    }

    @Test
    public void questionsThatFailToLoadLeaveNothingToPress() throws Exception
    {
        JSONObject all = Backend.data().getJSONObject("thi_questions");
        JSONArray english = all.getJSONArray("English");
        all.put("English", new JSONArray()); // the stand-in has no questions
        THIActivity thi = english().setup().get();
        // With an empty question list the fetch still reports success, but there is nothing to
        // step through and Next stays hidden.
        waitUntil(() -> ShadowToast.showedToast("Fetch Successful"));
        assertEquals(View.GONE, thi.findViewById(R.id.next).getVisibility());

        all.put("English", english);
        // Reloading after the original array is back loads question 1 again.
        Shadows.shadowOf(thi).clickMenuItem(R.id.reload);
        waitUntil(() -> "Question 1".equals(text(thi, R.id.question_no)));
        answer(thi, 0);
        all.remove("English"); // the stand-in now refuses the reload
        Shadows.shadowOf(thi).clickMenuItem(R.id.reload);
        waitUntil(() -> toast("Questions are not available in English"));
        // After a refused reload both Next and the earlier radio options are gone, so the answer
        // given before cannot be pressed again.
        assertEquals(View.GONE, thi.findViewById(R.id.next).getVisibility());
        assertEquals(0, ((RadioGroup) thi.findViewById(R.id.options)).getChildCount());
    }
}
