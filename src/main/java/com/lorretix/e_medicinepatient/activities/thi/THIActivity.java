/*
 * Runs a THI questionnaire one question at a time and submits the answers. On create it POSTs the
 * chosen language to fetch questions, and a success response is parsed into Question objects; the
 * first is then shown with its options as radio buttons. Picking an option records it in answers
 * under the question's id. Next moves on only once the current question is answered, and showing
 * the last question swaps Next for Submit and sets status. Submit sends all answers with the
 * language once every question has one, and a success returns to StartActivity.
 */
package com.lorretix.e_medicinepatient.activities.thi;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.activities.profile.StartActivity;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class THIActivity extends AppCompatActivity
{
    TextView que_noTv, que_descTv;
    RadioGroup radioGrp;
    /**
     * answer is the tag of the last checked option. language comes from the starting intent, is
     * sent with both requests and decides how option tags are set.
     */
    String answer, language;
    Button submitBtn, nextBtn;
    ArrayList<Question> questions = new ArrayList<>();
    /**
     * Maps each question id, as a string, to its chosen option tag. A later choice for the same
     * question overwrites the earlier one, so length() counts answered questions.
     */
    JSONObject answers;
    /**
     * position is the index of the question on screen. prev_pos is restored when the server
     * answers a fetch with "failed".
     */
    int position = 0, prev_pos;
    RequestQueue requestQueue;
    /**
     * True once the last question has been displayed; until then Submit only shows a toast. Reload
     * resets it.
     */
    boolean status = false;
    public final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thi);
        setSupportActionBar(findViewById(R.id.toolbar));
        radioGrp = findViewById(R.id.options);
        que_noTv = findViewById(R.id.question_no);
        que_descTv = findViewById(R.id.que_desc);
        submitBtn = findViewById(R.id.submit);
        nextBtn = findViewById(R.id.next);
        language = getIntent().getStringExtra("language");
        setTitle("THI scale test");
        answers = new JSONObject();
        // The fetch is asynchronous: questions stays empty until the response arrives.
        fetchQuestions();

        radioGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // The checked button is found by its view id, which display_question sets to the
                // option index 0, 1, 2 and so on.
                int selectedId = radioGrp.getCheckedRadioButtonId();
                RadioButton radioButton = findViewById(selectedId);
                radioButton.toggle();
                answer = radioButton.getTag().toString();
                try
                {
                    // Keyed by the question at position, so answering, pressing Next and answering
                    // again keeps each answer separate.
                    answers.put(String.valueOf(questions.get(position).getId()), answer);
                } catch (JSONException e)
                {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // These toasts only report whether the current question has an answer; whether to
                // submit is decided separately below.
                if(!answers.has(String.valueOf(questions.get(position).getId())))
                    Toast.makeText(THIActivity.this, "Please select atleast one answer", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(THIActivity.this, "Submitted answer", Toast.LENGTH_SHORT).show();
                if (status)
                {
                    // Every fetched question needs an answer; with 10 questions, answers must hold
                    // 10 keys.
                    if (answers.length() == questions.size())
                    {
                        JSONObject finalAnswerObj = new JSONObject();
                        Utils util = new Utils();
                        try
                        {
                            if (!util.isNetworkAvailable(THIActivity.this))
                                Toast.makeText(THIActivity.this, "Please connect to the internet and try again", Toast.LENGTH_SHORT).show();
                            else
                            {
                                // answers goes as a string, not as a nested object, alongside the
                                // language.
                                finalAnswerObj.put("answers", answers.toString());
                                finalAnswerObj.put("language", language);
                                // requestFor 1 selects the submit endpoint, and a success there
                                // leaves the screen.
                                THIActivity.this.sendGETorPOSTRequest(Request.Method.POST, finalAnswerObj, 1);
                            }
                        } catch (Exception e)
                        {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                        }
                    } else
                        Toast.makeText(THIActivity.this, "Please select atleast one answer", Toast.LENGTH_SHORT).show();
                }
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Next stays blocked until the current question has an answer.
                if(!answers.has(String.valueOf(questions.get(position).getId())))
                    Toast.makeText(THIActivity.this, "Please select at least one answer", Toast.LENGTH_SHORT).show();
                else
                {
                    prev_pos = position;
                    position = position + 1;
                    THIActivity.this.display_question(position);
                }
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // requestQueue stays null until the first request is sent, so it is checked before
        // cancelling.
        if(requestQueue != null)
            requestQueue.cancelAll(TAG);
    }

    private void fetchQuestions()
    {
        try
        {
            Utils util = new Utils();
            if(!util.isNetworkAvailable(THIActivity.this))
                Toast.makeText(THIActivity.this, "Please connect to internet and try again", Toast.LENGTH_LONG).show();
            else
            {
                // Old questions are dropped before the fetch, with their options and buttons.
                // add_questions clears them again when the response arrives.
                questions.clear();
                radioGrp.removeAllViews();
                nextBtn.setVisibility(View.GONE);
                submitBtn.setVisibility(View.GONE);
                JSONObject languageObj = new JSONObject();
                languageObj.put("language", language);
                // requestFor 0 selects the question endpoint; the body carries only the language.
                sendGETorPOSTRequest(Request.Method.POST, languageObj, 0);
            }
        } catch (Exception e)
        {
            Crashlytics.logException(e);
        }
    }

    public void sendGETorPOSTRequest(int requestType, JSONObject requestData, final int requestFor)
    {
        Utils util = new Utils();
        String URL;
        String progress_msg;
        // requestFor 0 fetches questions and any other value submits answers; both callers pass
        // POST as requestType.
        if (requestFor == 0)
        {
            URL = String.format("%s/get/questions", util.getApiUrl(THIActivity.this));
            progress_msg = "Fetching THI questions please wait..";
        }
        else
        {
            URL = String.format("%s/submit/answers/", util.getApiUrl(THIActivity.this));
            progress_msg = "Submitting answers please wait..";
        }
        AlertDialog.Builder builder = util.showProgressDialog(THIActivity.this, progress_msg);
        final AlertDialog progressDialog = builder.create();
        progressDialog.show();
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(requestType, URL, requestData, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                progressDialog.cancel();
                try
                {
                    // A status other than "success" or "failed" only closes the dialog.
                    switch (response.getString("status"))
                    {
                        case "success":
                            if (requestFor == 0)
                                THIActivity.this.setupQuestions(response);
                            else
                            {
                                Toast.makeText(THIActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                                THIActivity.this.exitActivity();
                            }
                            break;
                        case "failed":
                            // A failed fetch returns to the index held before the last Next press;
                            // a failed submit keeps the last question, which is still shown.
                            if (requestFor == 0)
                                position = THIActivity.this.prev_pos;
                            Toast.makeText(THIActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
                            break;
                    }
                } catch (Exception e)
                {
                    // A missing "status" or "message" key is reported to the user as a connection
                    // problem.
                    Crashlytics.logException(e);
                    Toast.makeText(THIActivity.this, "Unable to connect. Please try again", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                progressDialog.cancel();
                Toast.makeText(THIActivity.this, "Unable to connect. Please try again", Toast.LENGTH_LONG).show();
            }
        })
        {
            @Override
            public Map<String, String> getHeaders()
            {
                // The token is looked up by the user's unique code and sent as "Token <token>" on
                // both the fetch and the submit.
                Map<String, String> headers = new HashMap<>();
                UserLogin userLogin = new UserLogin(getApplication());
                String token = userLogin.getToken(userLogin.getUniqueCode(THIActivity.this));
                headers.put("Authorization", String.format("Token %s", token));
                return headers;
            }
        };
        // 10-second initial timeout, with Volley's default retry count and backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(TAG);
        requestQueue.add(jsonObjectRequest);
    }

    private void setupQuestions(JSONObject response)
    {
        Toast.makeText(THIActivity.this, "Fetch Successful", Toast.LENGTH_SHORT).show();
        this.add_questions(response);
        // A new set of questions always starts again at the first one.
        position = 0;
        this.display_question(position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.reload, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        if (item.getItemId() == R.id.reload)
        {
            // Clearing status makes Submit wait again until the last question is shown.
            status = false;
            THIActivity.this.fetchQuestions();
            return true;
        }
        else
            return super.onOptionsItemSelected(item);

    }

    @Override
    public void onBackPressed()
    {
        startActivity(new Intent(this, StartActivity.class));
        finish();
    }

    private void display_question(int position)
    {
        try
        {
            // Reaching the last index, for example 9 of 10 questions, sets status and swaps Next
            // for Submit; a single question does this on its first display.
            if (position == questions.size()-1)
            {
                THIActivity.this.position = position;
                status = true;
                nextBtn.setVisibility(View.GONE);
                submitBtn.setVisibility(View.VISIBLE);
            }
            Question singleQue = questions.get(position);
            que_noTv.setText(String.format(Locale.getDefault(),"Question %d", position+1));
            que_descTv.setText(singleQue.getDescription());
            radioGrp.removeAllViews();
            JSONArray options = singleQue.getOptions();
            // For Hindi the tag comes from this list by option index, so the first option is
            // stored as Yes, the second as No and the third as Sometimes, while the button shows
            // the server's text; other languages store the option text itself.
            String[] opts = {"Yes", "No", "Sometimes"};
            for(int i=0; i<options.length(); i++)
            {
                JSONObject obj = options.getJSONObject(i);
                RadioButton rb = new RadioButton(THIActivity.this);
                // This index is the id that onCheckedChanged looks up.
                rb.setId(i);
                if(language.equals("Hindi"))
                    rb.setTag(opts[i]);
                else
                    rb.setTag(obj.getString("option"));
                rb.setText(obj.getString("option"));
                radioGrp.addView(rb);
            }
        } catch (Exception e)
        {
            // A JSON error here is logged and shown as a toast, and the views keep whatever was
            // set before it.
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(THIActivity.this, String.format(getString(R.string.exception_err_msg), "in displaying question"), Toast.LENGTH_SHORT).show();
        }
    }

    private void exitActivity()
    {
        // Reached after a successful submit: goes to StartActivity and closes this screen.
        startActivity(new Intent(THIActivity.this, StartActivity.class));
        finish();
    }

    private void add_questions(JSONObject response)
    {
        try
        {
            questions.clear();
            // Each item of "data" needs description, id and options. A bad item stops parsing but
            // keeps the questions read before it.
            JSONArray queArr = response.getJSONArray("data");
            for(int i=0; i<queArr.length(); i++)
            {
                JSONObject obj = queArr.getJSONObject(i);
                Question question = new Question(obj.getString("description"), obj.getInt("id"), obj.getJSONArray("options"));
                questions.add(question);
            }
        } catch (Exception e)
        {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(THIActivity.this, String.format(getString(R.string.exception_err_msg), "in adding questions"), Toast.LENGTH_SHORT).show();
        }
        // Next becomes visible when a question was read, even if parsing failed after it.
        nextBtn.setVisibility(questions.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
