/*
 * Main menu screen. onCreate binds the two spinners and five buttons, then opens the database
 * through MySQLiteHelper and fills the subject spinner from it. Unless the session is offline, it
 * also writes every quiz as a JSON string into the default shared preferences, where GameActivity
 * later reads them. Each button starts a lesson screen and passes the choice as intent extras: a
 * language name for alphabet and numbers, a 1-based subject id for dictionary and quiz, and a
 * lesson part with asset paths for the picture lesson.
 */
package uz.bilimdon.android;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ConfigGameActivity extends ActionBarActivity {

    // the picture folders of the "describe the image" lesson, in the order of its parts
    private final String[] IMAGE_FOLDERS = {"ilm - fan", "iqtisod", "kasblar", "naqliyot", "oziq ovqat",
            "tabiat va hayvonot", "texnika", "tibbiyot", "xar hil", "xojalik"};

    Spinner spSubjects = null;
    /**
     * Only its selected position is read, as the part of the picture lesson.
     */
    Spinner spLessons = null;
    Button btnAlphabet = null;
    Button btnNumbers = null;
    Button btnDictionary = null;
    Button btnQuiz = null;
    Button btnDescribeImage = null;
    private MySQLiteHelper mydbhelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_game);

        spSubjects = (Spinner) findViewById(R.id.spSubjects);
        spLessons = (Spinner) findViewById(R.id.spLessons);
        btnAlphabet = (Button) findViewById(R.id.btnAlphabet);
        btnNumbers = (Button) findViewById(R.id.btnNumbers);
        btnDictionary = (Button) findViewById(R.id.btnDictionary);
        btnQuiz = (Button) findViewById(R.id.btnQuiz);
        btnDescribeImage = (Button) findViewById(R.id.btnDescribeImage);

        // The database must be created and open before the spinner and the quiz export below query
        // it. A failure in createDataBase ends the activity with an Error instead of running
        // without data.
        mydbhelper = new MySQLiteHelper(this);
        try {
            mydbhelper.createDataBase();
        } catch (IOException e) {
            throw new Error("Unable to create database");
        }
        mydbhelper.openDataBase();

        ArrayAdapter<String> adapterSubjects = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mydbhelper.getAllSubjects());
        adapterSubjects.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSubjects.setAdapter(adapterSubjects);

        // Offline, the set saved by an earlier online visit is left in place so the game can still
        // play it. Online, each visit replaces the saved set.
        if (!SecureSharedPreferences.IsPlayingInOffline) {
            saveQuizs(mydbhelper.getAllQuizs());
        }

        btnAlphabet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlphabetActivity(getResources().getString(R.string.alphabet));
            }
        });

        btnNumbers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlphabetActivity(getResources().getString(R.string.numbers));
            }
        });

        btnDictionary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubjectActivity(ActivityDictionary.class);
            }
        });

        btnQuiz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubjectActivity(GameActivity.class);
            }
        });

        btnDescribeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDescribeImageActivity();
            }
        });
    }

    /**
     * Serializes each quiz with Gson and stores the whole set under AuthActivity.QUIZS, replacing
     * any earlier set. Quizzes with identical JSON collapse into one entry, and the set keeps no
     * order. commit() writes synchronously, so the set is stored before GameActivity can be
     * opened.
     */
    private void saveQuizs(ArrayList<Quiz> quizList) {
        Gson gson = new Gson();
        Set<String> quizsHashSet = new HashSet<String>();
        for (Quiz quiz : quizList) {
            quizsHashSet.add(gson.toJson(quiz));
        }

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putStringSet(AuthActivity.QUIZS, quizsHashSet).commit();
    }

    public void showAlphabetActivity(String trainingType) {
        Intent alphabetActivityIntent = new Intent(this, AlphabetActivity.class);
        // The spinner's text is passed as the lesson language, so the alphabet screen picks its
        // lesson by name, not by id.
        alphabetActivityIntent.putExtra("lessonLanguage", (String) spSubjects.getSelectedItem());
        alphabetActivityIntent.putExtra("trainingType", trainingType);
        startActivity(alphabetActivityIntent);
    }

    /**
     * Position 0 gives subjectID 1 and position 2 gives 3. The extra is an int, which GameActivity
     * reads through getSerializableExtra and parses from its text.
     */
    public void showSubjectActivity(Class<?> activityClass) {
        Intent subjectActivityIntent = new Intent(this, activityClass);
        // subjects are listed in the order of their ids, which start from 1
        subjectActivityIntent.putExtra("subjectID", spSubjects.getSelectedItemPosition() + 1);
        startActivity(subjectActivityIntent);
    }

    /**
     * Gathers relative asset paths in IMAGE_FOLDERS order, such as "naqliyot/" plus a file name,
     * and sends them twice: as a String array under "List" and as an ArrayList under
     * "FilesFullNames". The tests show part 3 opening one folder and part 10 mixing all of them.
     */
    public void showDescribeImageActivity() {
        ArrayList<String> filesFullNames = new ArrayList<String>();
        try {
            for (String folder : IMAGE_FOLDERS) {
                for (String fileName : getAssets().list(folder)) {
                    filesFullNames.add(folder + "/" + fileName);
                }
            }
        } catch (IOException e) {
        }

        Intent describeImageActivityIntent = new Intent(this, DescribeImageActivity.class);
        describeImageActivityIntent.putExtra("Part", spLessons.getSelectedItemPosition());
        describeImageActivityIntent.putExtra("List", filesFullNames.toArray(new String[filesFullNames.size()]));
        describeImageActivityIntent.putExtra("FilesFullNames", filesFullNames);
        startActivity(describeImageActivityIntent);
    }
}
