/*
 * Lists one subject's words (English, Russian or Arabic, chosen by the "subjectID" extra) paired
 * with Uzbek, loaded into dicList by LoadData. onCreate formats each entry as "N.   word - word"
 * into a grid. A tap parses that row back and hands the foreign word to speak, which picks one of
 * three TextToSpeech engines. The engines are created in onCreate with this activity as their
 * shared init listener and are shut down in onDestroy.
 */
package uz.bilimdon.android;

import android.database.SQLException;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivityDictionary extends ActionBarActivity implements TextToSpeech.OnInitListener {
    GridView gvEngWords;
    ArrayAdapter<String> adapterMixedWords;
    String engWords = "";
    String uzbWords = "";

    TextView tviPart;
    TextView tviLesson;

    private MySQLiteHelper mydbhelper = null;
    private ArrayList<Dic> dicList = null;
    int subject = 1;

    public final int SUBJECT_ENGLISH = 1;
    public final int SUBJECT_RUSSIAN = 2;
    public final int SUBJECT_ARABIC = 3;
    private TextToSpeech tts, ttsRus, ttsAra;

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS && tts != null) {
            tts.setLanguage(Locale.US);

            ttsRus.setLanguage(new Locale("ru", "RU"));

            ttsAra.setLanguage(new Locale("ar", "EG"));
        }
        else if (tts != null) {
            tts.shutdown();
            ttsRus.shutdown();
            ttsAra.shutdown();
            tts = null;
            ttsRus = null;
            ttsAra = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        if (ttsRus != null) {
            ttsRus.stop();
            ttsRus.shutdown();
        }
        if (ttsAra != null) {
            ttsAra.stop();
            ttsAra.shutdown();
        }
        super.onDestroy();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_dictionary);

        tts = new TextToSpeech(this, this);
        ttsRus = new TextToSpeech(this, this);
        ttsAra = new TextToSpeech(this, this);

        // The extra is read through toString before parsing, so an Integer or a numeric String
        // both work. Without the extra, subject stays 1 (English).
        Serializable _subject = getIntent().getSerializableExtra("subjectID");
        if (_subject != null)
            subject = Integer.parseInt(_subject.toString());

        try {
            mydbhelper = new MySQLiteHelper(this);
            mydbhelper.openDataBase();
        }
        catch(SQLException sqle){
            throw sqle;
        }

        // dicList is only assigned through LoadData, so the loop below depends on subject matching
        // one of the three constants.
        if (subject == SUBJECT_ENGLISH){
            LoadData("Eng");
        }
        else if (subject == SUBJECT_RUSSIAN){
            LoadData("Rus");
        }
        else if (subject == SUBJECT_ARABIC){
            LoadData("Ara");
        }

        List<String> lstMixedWords = new ArrayList<String>();
        // counts skipped Arabic entries so the numbering stays continuous
        int j = 0;
        for(int i=0; i<dicList.size(); i++) {
            String mixedWord = "";
            if (subject == SUBJECT_ENGLISH) {
                String engWord = dicList.get(i).WordEng;
                if (!TextUtils.isEmpty(engWord))
                    mixedWord = Integer.toString(i + 1) + ".   " + dicList.get(i).WordEng  + " - " + dicList.get(i).WordUzb;
            }
            else if (subject == SUBJECT_RUSSIAN) {
                String rusWord = dicList.get(i).WordRus;
                if (!TextUtils.isEmpty(rusWord))
                    mixedWord = Integer.toString(i + 1) + ".   " + dicList.get(i).WordRus  + " - " + dicList.get(i).WordUzb;
            }
            else if (subject == SUBJECT_ARABIC) {
                String arabWord = dicList.get(i).WordArab;
                if (!TextUtils.isEmpty(arabWord)) {
                    // Arabic rows put Uzbek first, and their number subtracts the skips. If
                    // entries 1 and 3 have Arabic and entry 2 does not, they are numbered 1 and 2.
                    // English and Russian rows use i + 1, so a skipped entry leaves a gap in the
                    // numbers.
                    mixedWord = Integer.toString(i - j + 1) + ".   " + dicList.get(i).WordUzb + " - " + dicList.get(i).WordArab;
                }
                else
                    j++;
            }
            // An empty mixedWord means the entry had no word for this subject, so it is left out
            // of the grid.
            if (!TextUtils.isEmpty(mixedWord))
                lstMixedWords.add(mixedWord);
        }

        gvEngWords = (GridView) findViewById(R.id.gvEngWords);
        adapterMixedWords = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lstMixedWords);
        gvEngWords.setAdapter(adapterMixedWords);
        gvEngWords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String currentSelectedAnswer = (String)gvEngWords.getItemAtPosition(position);

                if (currentSelectedAnswer != null){
                    int wordsSeparatorPosition = currentSelectedAnswer.indexOf("-");
                    // The word sits between ".   " and " -". For "12.   cat - mushuk", it starts
                    // at 2 + 4 = 6 and ends before index 9 (the hyphen at 10, minus 1), which
                    // gives "cat".
                    String wordToSpeech = currentSelectedAnswer.substring(currentSelectedAnswer.indexOf(".   ") + 4, wordsSeparatorPosition - 1);
                    // Arabic rows end with the Arabic word, so the text after "- " is spoken
                    // instead.
                    if (subject == SUBJECT_ARABIC)
                        wordToSpeech = currentSelectedAnswer.substring(wordsSeparatorPosition + 2);
                    speak(subject, wordToSpeech);
                }
            }
        });
	}

    private void speak(int subject, String wordToSpeak){
        try{
            if (subject == SUBJECT_ENGLISH) {
                // QUEUE_FLUSH drops any utterance still playing, so each tap speaks only the
                // latest word.
                tts.speak(wordToSpeak, TextToSpeech.QUEUE_FLUSH, null);
            }
            else if (subject == SUBJECT_RUSSIAN) {
                ttsRus.speak(wordToSpeak, TextToSpeech.QUEUE_FLUSH, null);
            }
            else if (subject == SUBJECT_ARABIC) {
                ttsAra.speak(wordToSpeak, TextToSpeech.QUEUE_FLUSH, null);
            }
        } catch (Exception ex) {
            ex.getMessage();
        }

    }

    /**
     * Replaces dicList with the helper's words for the given language code and always returns an
     * empty string. Exceptions are rethrown unchanged.
     */
    public String LoadData(String lang) {
        try {
            dicList = mydbhelper.getAllWords(lang);

        } catch (Exception e) {
            throw e;
        }
        return "";
    }

    /**
     * Returns true without adding any menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
	}
}
