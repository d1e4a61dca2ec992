/*
 * Collects two security questions, their answers and acceptance of the legal terms, and adds them
 * to the sign-up data passed in by the previous screen. onCreate reads the AuthenticationFields
 * parcel from the "auth_fields" extra, wires the views and calls setupQuestions, which fills both
 * spinners from the security_questions string array, where item zero is a prompt rather than a
 * question. Choosing a question in the first spinner rebuilds the second spinner's list without
 * that question, through removeSelection. The submit button runs signUp, which checks the input,
 * turns question texts into numeric ids with getQuestionId, writes everything into the shared
 * mAuth and shows it in a SignUpFragment dialog.
 */
package com.lorlador.android.activities;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lorlador.android.R;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.fragments.dialogs.SignUpFragment;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class SecurityQuestionsActivity extends SherlockFragmentActivity {

    private static final String TAG = SecurityQuestionsActivity.class.getSimpleName();

    private Spinner mQuestion1;

    private Spinner mQuestion2;

    private EditText mAnswer1;

    private EditText mAnswer2;

    private CheckBox mLegalCheckbox;

    private TextView mLegalLink;

    private Button mSubmit;

    /**
     * Adapter for the first spinner; setupQuestions fills it once and nothing rebuilds it
     * afterwards.
     */
    private ArrayAdapter<String> mQuestions1Adapter;

    /**
     * Once a real question is chosen in the first spinner, removeSelection refills this adapter
     * with the full list minus that question.
     */
    private ArrayAdapter<String> mQuestions2Adapter;

    /**
     * Sign-up data from the launching screen; signUp writes the question ids and answers into this
     * same object before handing it to the dialog.
     */
    private AuthenticationFields mAuth;

    private FragmentManager mFragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_security_questions_screen);

        // Without the extra there is no account data to complete, so the activity asks to finish.
        mAuth = getIntent().getParcelableExtra("auth_fields");
        if (mAuth == null) {
            finish();
        }

        mFragmentManager = getSupportFragmentManager();

        mQuestion1 = (Spinner)findViewById(R.id.security_question_1);
        mQuestion2 = (Spinner)findViewById(R.id.security_question_2);
        mAnswer1 = (EditText)findViewById(R.id.security_question_answer_1);
        mAnswer2 = (EditText)findViewById(R.id.security_question_answer_2);
        mLegalCheckbox = (CheckBox)findViewById(R.id.security_question_legal_checkbox);
        mLegalLink = (TextView)findViewById(R.id.security_question_legal_link);
        // The legal text is a string resource with HTML markup; LinkMovementMethod on the next
        // line makes its links respond to taps.
        mLegalLink.setText(Html.fromHtml(getString(R.string.security_questions_legal)));
        mLegalLink.setMovementMethod(LinkMovementMethod.getInstance());
        mSubmit = (Button)findViewById(R.id.security_question_finished);
        setupQuestions();

        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * Each spinner gets its own adapter over its own fresh list from getQuestions, so clearing and
     * refilling the second adapter in removeSelection leaves the first spinner's items untouched.
     */
    private void setupQuestions() {
        mQuestions1Adapter =
                new ArrayAdapter<String>(this, R.layout.multiline_spinner_dropdown_item,
                        getQuestions());
        mQuestion1.setAdapter(mQuestions1Adapter);

        mQuestions2Adapter =
                new ArrayAdapter<String>(this, R.layout.multiline_spinner_dropdown_item,
                        getQuestions());
        mQuestion2.setAdapter(mQuestions2Adapter);

        mQuestion1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt item, so selecting it removes nothing and the second
                // spinner keeps its current list.
                if (position > 0) {
                    String selection = (String)mQuestion1.getSelectedItem();
                    LogUtil.d(TAG, "Remove: " + selection);
                    // Example: choosing the third question here rebuilds the second list as the
                    // prompt plus every other question, so the same question cannot be picked
                    // twice.
                    removeSelection(mQuestion2, mQuestions2Adapter, selection);
                    mAnswer1.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        mQuestion2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Focus moves to the matching answer field only once a real question is chosen.
                if (position > 0) {
                    mAnswer2.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

    }

    /**
     * Refills the adapter from a fresh copy of the question array, drops the item equal to
     * selection and attaches the adapter to the spinner again. ArrayAdapter.addAll exists only
     * from API 11, hence the version check and the item-by-item fallback. remove drops the first
     * item equal to selection, so the prompt at position 0 stays.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void removeSelection(Spinner spinner, ArrayAdapter<String> adapter, String selection) {
        adapter.clear();
        if (LorladorUtil.getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB) {
            adapter.addAll(getQuestions());
        } else {
            // getQuestions rereads the resource array on every call, so this loop reads it count +
            // 1 times; the items added are the same as addAll would add.
            int count = getQuestions().size();
            for (int i = 0; i < count; i++) {
                adapter.add(getQuestions().get(i));
            }
        }
        adapter.remove(selection);
        spinner.setAdapter(adapter);
    }

    /**
     * Searches the question text in the resource array from index 1 and returns the id at the same
     * index in security_questions_id, or -1 when no text matches. The loop does not stop at a
     * match, so with duplicate texts the last index wins. Lookup is by text because the second
     * spinner's positions no longer line up with the arrays: after the first spinner takes
     * question 2, the second spinner's position 2 holds question 3.
     */
    private int getQuestionId(String question, int questionPosition) {
        /*
         * The mapping of local string array to Lorlador question id is crude and
         * assumes that the security_questions and security_questions_id arrays
         * at position one will match. The String array contains the drop down
         * tip for first item at position zero.
         */
        int questionId = -1;
        int[] questionIds = getResources().getIntArray(R.array.security_questions_id);
        String[] questions = getResources().getStringArray(R.array.security_questions);
        int count = questions.length;
        String q;
        for (int i = 1; i < count; i++) {
            q = questions[i];
            if (question.equals(q)) {
                questionId = questionIds[i];
            }
        }
        return questionId;
    }

    /**
     * Returns a new mutable list on each call; Arrays.asList alone is fixed-size, and the adapters
     * need a list they can clear and add to.
     */
    private ArrayList<String> getQuestions() {
        return new ArrayList<String>(Arrays.asList(getResources().getStringArray(
                R.array.security_questions)));
    }

    /**
     * Checks run in order: both questions chosen, both trimmed answers non-empty, terms accepted.
     * The first check that fails shows its toast and nothing is sent.
     */
    private void signUp() {
        // The keyboard is hidden first so the toast or dialog that follows can be seen.
        InputMethodManager imm = (InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mAnswer2.getWindowToken(), 0);
        final int question1Position = mQuestion1.getSelectedItemPosition();
        final int question2Position = mQuestion2.getSelectedItemPosition();
        // Position 0 in either spinner is the prompt, which means no question was chosen.
        if (question1Position != 0 && question2Position != 0) {
            final String q1 = (String)mQuestion1.getSelectedItem();
            final String q2 = (String)mQuestion2.getSelectedItem();

            // Answers are trimmed, so an answer of only spaces counts as empty.
            final String a1 = mAnswer1.getText().toString().trim();
            final String a2 = mAnswer2.getText().toString().trim();

            if (!a1.equals("") && !a2.equals("")) {
                if (!mLegalCheckbox.isChecked()) {
                    Toast.makeText(getApplicationContext(), R.string.secutiry_questions_accept_terms,
                            Toast.LENGTH_LONG).show();
                } else {
                    // A question text missing from the arrays gives -1 here.
                    mAuth.mSecurityQ1 = getQuestionId(q1, question1Position);
                    mAuth.mSecurityQ2 = getQuestionId(q2, question2Position);
                    mAuth.mSecurityA1 = a1;
                    mAuth.mSecurityA2 = a2;

                    final SignUpFragment f = SignUpFragment.newInstance(mAuth);
                    mFragmentManager.beginTransaction();
                    f.show(mFragmentManager, null);
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.security_questions_answer_error_message,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.security_questions_question_error_message,
                    Toast.LENGTH_LONG).show();
        }
    }
}
