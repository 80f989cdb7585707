/*
 * Collects the quizzes whose subject matches the id from the intent, then plays them one at a
 * time. Each tap on an answer scores it, advances currentQuizIndex and calls showQuiz. showQuiz
 * either shows the next quiz or, past the end, hands the totals to PostGameActivity and closes.
 */
package uz.bilimdon.android;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

// plays the saved quizzes of one subject, then shows the results
public class GameActivity extends ActionBarActivity {

    /**
     * Splits AnswersAll into choices: "a;b;c" gives three items, and String.split drops trailing
     * empty entries.
     */
    public final String ANSWERS_SEPARATOR = ";";

    TextView tvGameInfo;
    TextView tvGameQuestion;
    ListView lvAnswers;

    List<Quiz> quizList = new ArrayList<Quiz>();
    int currentQuizIndex = 0;
    /**
     * Sum of MaxScore over the subject's quizzes, the best score the player can reach.
     */
    int totalScore = 0;
    int score = 0;
    int rightAnswers = 0;
    int wrongAnswers = 0;
    long startTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        tvGameInfo = (TextView) findViewById(R.id.tvGameInfo);
        tvGameQuestion = (TextView) findViewById(R.id.tvGameQuestion);
        lvAnswers = (ListView) findViewById(R.id.lvAnswers);

        // Subject 1 is used when the intent has no subjectID. The extra arrives as an Integer, so
        // it is parsed from its text.
        long subject = 1;
        Serializable _subject = getIntent().getSerializableExtra("subjectID");
        if (_subject != null)
            subject = Long.parseLong(_subject.toString());

        Gson gson = new Gson();
        // Quizzes come from the set ConfigGameActivity saved, in the set's iteration order, which
        // this code does not fix.
        for (String jsonQuiz : PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getStringSet(AuthActivity.QUIZS, new HashSet<String>())) {
            Quiz quiz = gson.fromJson(jsonQuiz, Quiz.class);
            if (quiz.SubjectID == subject) {
                quizList.add(quiz);
                totalScore += quiz.MaxScore;
            }
        }

        lvAnswers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Quiz quiz = quizList.get(currentQuizIndex);
                // An answer is right only if the tapped choice's text equals AnswersRight exactly.
                if (quiz.AnswersRight.equals(lvAnswers.getItemAtPosition(position))) {
                    score += quiz.MaxScore;
                    rightAnswers++;
                } else {
                    wrongAnswers++;
                }

                currentQuizIndex++;
                showQuiz();
            }
        });

        // Timing starts before the first quiz is shown. With no quizzes for the subject, showQuiz
        // goes straight to the results with every count at zero.
        startTime = System.currentTimeMillis();
        showQuiz();
    }

    private void showQuiz() {
        if (currentQuizIndex < quizList.size()) {
            Quiz quiz = quizList.get(currentQuizIndex);
            tvGameInfo.setText(quiz.LevelStr + " - " + quiz.QuizTypeStr);
            tvGameQuestion.setText(quiz.Question);
            lvAnswers.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                    quiz.AnswersAll.split(ANSWERS_SEPARATOR)));
        } else {
            Intent postGameActivityIntent = new Intent(this, PostGameActivity.class);
            // Whole minutes, rounded down: 119,999 ms gives 1.
            postGameActivityIntent.putExtra("timeMins", (int) ((System.currentTimeMillis() - startTime) / 60000));
            postGameActivityIntent.putExtra("totalScore", totalScore);
            postGameActivityIntent.putExtra("score", score);
            postGameActivityIntent.putExtra("rightAnswers", rightAnswers);
            postGameActivityIntent.putExtra("wrongAnswers", wrongAnswers);
            startActivity(postGameActivityIntent);
            // finish() drops the game from the back stack, so Back from the results does not
            // return to a played-out quiz.
            finish();
        }
    }
}
