package com.ixsarix.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The security questions (SHOW_SECURITY_QUESTION_ACTIVITY): the owner picks up to three questions of
 * ws_security_questions and answers them; the lock screen asks them when the PIN is forgotten. Answers keep letters,
 * digits and spaces only, as the lock screen's answer fields do ('#' joins the stored questions and answers).
 */
public class SecurityQuestionActivity extends Activity {
    private static final int[] QUESTIONS = { R.id.spinner_question_1, R.id.spinner_question_2, R.id.spinner_question_3 };
    private static final int[] ANSWERS = { R.id.answer1, R.id.answer2, R.id.answer3 };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_question_activity);
        InputFilter[] lettersAndDigits = { new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dStart, int dEnd) {
                StringBuilder kept = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (Character.isLetterOrDigit(c) || c == ' ') {
                        kept.append(c);
                    }
                }
                return kept.length() == end - start ? null : kept;
            }
        } };
        for (int i = 0; i < QUESTIONS.length; i++) {
            Spinner question = findViewById(QUESTIONS[i]);
            question.setAdapter(ArrayAdapter.createFromResource(this, R.array.ws_security_questions,
                    android.R.layout.simple_spinner_item));
            question.setSelection(i);
            ((EditText) findViewById(ANSWERS[i])).setFilters(lettersAndDigits);
        }
        findViewById(R.id.securityQuestionSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        StringBuilder questions = new StringBuilder();
        Set<Integer> chosen = new HashSet<Integer>();
        boolean valid = true;
        for (int i = 0; i < QUESTIONS.length; i++) {
            String answer = ((EditText) findViewById(ANSWERS[i])).getText().toString().trim();
            if (answer.length() > 0) {
                int question = ((Spinner) findViewById(QUESTIONS[i])).getSelectedItemPosition();
                valid &= chosen.add(question);
                questions.append(questions.length() > 0 ? "#" : "").append(question).append('#').append(answer);
            }
        }
        if (!valid || chosen.isEmpty()) {
            findViewById(R.id.pm_errorText).setVisibility(View.VISIBLE);
            return;
        }
        StateManager.getInstance(this).setSecurityQuestions(questions.toString());
        setResult(RESULT_OK);
        finish();
    }
}
