/*
 * Shows the results of a finished game. onCreate reads numeric intent extras into fields and
 * labels, fills a winners list from the static SecureSharedPreferences.Winners list when that list
 * is set, and wires the main-menu button. The button, and a second back press within two seconds,
 * both open ConfigGameActivity. The options menu either opens AboutActivity or clears the stored
 * auth preferences and goes to the device home screen.
 */
package uz.bilimdon.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PostGameActivity extends ActionBarActivity {

    TextView tvRightAnswersCnt;
    TextView tvWrongAnswersCnt;
    TextView tvScoreCnt;
    TextView tvTotalScore;
    TextView tvTotalScoreCnt;
    TextView tvWinners;
    Button btnGoToMainMenu;
    ListView lvWinners;
    ArrayAdapter<String> adapterWinners;


    /**
     * Set by the first back press and cleared by a delayed task 2000 ms later; while it is true,
     * the next back press opens ConfigGameActivity.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * Game results taken from intent extras; each keeps 0 when its extra is absent, and its label
     * then keeps the text from the layout.
     */
    int timeMins = 0;
    int totalScore = 0;
    int score = 0;
    int rightAnswers = 0;
    int wrongAnswers = 0;
    List<String> winners = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_game);


        tvRightAnswersCnt = (TextView) findViewById(R.id.tvRightAnswersCnt);
        tvWrongAnswersCnt = (TextView) findViewById(R.id.tvWrongAnswersCnt);
        tvScoreCnt = (TextView) findViewById(R.id.tvScoreCnt);
        tvTotalScore = (TextView) findViewById(R.id.tvTotalScore);
        tvTotalScoreCnt = (TextView) findViewById(R.id.tvTotalScoreCnt);
        tvWinners = (TextView) findViewById(R.id.tvWinners);
        btnGoToMainMenu = (Button) findViewById(R.id.btnGoToMainMenu);
        lvWinners = (ListView) findViewById(R.id.lvWinners);

        // Extras are read as Serializable and parsed through toString, so either an Integer or a
        // numeric String works, e.g. "12" gives 12; a non-numeric value throws
        // NumberFormatException and ends onCreate there.
        Serializable timeMinsExtra = getIntent().getSerializableExtra("timeMins");
        if (timeMinsExtra != null) {
            timeMins = Integer.parseInt(timeMinsExtra.toString());
        }

        Serializable totalScoreExtra = getIntent().getSerializableExtra("totalScore");
        if (totalScoreExtra != null) {
            totalScore = Integer.parseInt(totalScoreExtra.toString());
            tvTotalScoreCnt.setText(Integer.toString(totalScore));
        }

        Serializable scoreExtra = getIntent().getSerializableExtra("score");
        if (scoreExtra != null) {
            score = Integer.parseInt(scoreExtra.toString());
            tvScoreCnt.setText(Integer.toString(score));
        }

        Serializable rightAnswersExtra = getIntent().getSerializableExtra("rightAnswers");
        if (rightAnswersExtra != null) {
            rightAnswers = Integer.parseInt(rightAnswersExtra.toString());
            tvRightAnswersCnt.setText(Integer.toString(rightAnswers));
        }

        Serializable wrongAnswersExtra = getIntent().getSerializableExtra("wrongAnswers");
        if (wrongAnswersExtra != null) {
            wrongAnswers = Integer.parseInt(wrongAnswersExtra.toString());
            tvWrongAnswersCnt.setText(Integer.toString(wrongAnswers));
        }

        // Winners is a static list held outside this activity; when it is null the heading is
        // hidden and the list view gets no adapter.
        if (SecureSharedPreferences.Winners != null) {
            tvWinners.setVisibility(View.VISIBLE);
            adapterWinners = new ArrayAdapter<String>(
                    this,
                    android.R.layout.simple_spinner_item,
                SecureSharedPreferences.Winners);
            adapterWinners.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Replaces the spinner-style adapter built just above, so only this one, with one text
            // row per winner, reaches the list view.
            adapterWinners = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, SecureSharedPreferences.Winners);
            lvWinners = (ListView) findViewById(R.id.lvWinners);
            lvWinners.setAdapter(adapterWinners);
        } else {
            tvWinners.setVisibility(View.GONE);
        }

        btnGoToMainMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowPreGameActivity();

            }
        });
    }

    /**
     * Opens ConfigGameActivity with request code 1; nothing here finishes this activity, so it
     * stays on the back stack.
     */
    public void ShowPreGameActivity(){
        Intent configGameActivityIntent = new Intent(PostGameActivity.this, ConfigGameActivity.class);

        startActivityForResult(configGameActivityIntent, 1);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_about_app, menu);
        // Both menu resources inflate into the same menu, so the action bar offers the about item
        // and the log-out item together.
        getMenuInflater().inflate(R.menu.menu_log_out, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        } else if (id == R.id.menu_about_app) {
            showAboutActivity();
        } else if (id == R.id.menu_log_out) {
            // Clears the whole private preferences file named by AuthActivity.AUTH_STATIC_DATA and
            // commits it synchronously, then brings up the device home screen through an
            // ACTION_MAIN intent with CATEGORY_HOME.
            getSharedPreferences(AuthActivity.AUTH_STATIC_DATA, MODE_PRIVATE).edit().clear().commit();
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startMain);
        }

        // The about and log-out items also fall through to the base handler, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens AboutActivity with the same request code 1 that the config screen uses.
     */
    public void showAboutActivity(){

        Intent aboutGameActivityIntent = new Intent(PostGameActivity.this, AboutActivity.class);

        startActivityForResult(aboutGameActivityIntent, 1);

    }

    @Override
    public void onBackPressed() {
        // A second press inside the two-second window opens the config screen instead of the
        // default back behaviour.
        if (doubleBackToExitPressedOnce) {
            ShowPreGameActivity();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, this.getResources().getString(R.string.double_press_back_to_leave_game), Toast.LENGTH_SHORT).show();

        // Resets the flag after 2000 ms on this thread's looper; e.g. presses at 0 s and 1.5 s
        // navigate, while presses at 0 s and 2.5 s just show the toast twice.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }

}
