/*
 * Checks the pre-game screens in Robolectric: the ConfigGameActivity menu, the screens its buttons
 * start, the word dictionary with its speech voices, and a full quiz that ends on the results
 * screen. menu builds the menu with a subject chosen. open clicks a button and builds the started
 * screen from the very intent it received. items turns any adapter into its list of strings for
 * comparison. Each test thus follows the path the app takes: the menu, then a screen started from
 * it, then what that screen starts.
 */
package uz.bilimdon.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Adapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreGameTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The offline flag is a static field, so it is reset here for each test;
        // quizzesAreSavedOnlineOnly changes it.
        SecureSharedPreferences.IsPlayingInOffline = false;
    }

    static ConfigGameActivity menu(int subjectID) {
        ConfigGameActivity menu = Robolectric.buildActivity(ConfigGameActivity.class).setup().get();
        // Subject IDs start at 1 and spinner positions at 0, so subject 3 is position 2.
        menu.spSubjects.setSelection(subjectID - 1);
        return menu;
    }

    // presses a menu button and starts the screen it asks for
    static <T extends Activity> T open(Activity from, View button, Class<T> type) {
        button.performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails at once if the button started a different screen than the caller expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the captured intent hands its extras to the new screen, as a real start
        // would.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Each entry is the item's toString, so the lists compare as the text the adapter holds.
     */
    static List<String> items(Adapter adapter) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
            items.add(adapter.getItem(i).toString());
        return items;
    }

    @Test
    public void menuListsSubjectsAndOpensEachScreen() {
        ConfigGameActivity menu = menu(3);
        assertEquals(Arrays.asList("Ingliz Tili", "Rus Tili", "Arab Tili"), items(menu.spSubjects.getAdapter()));

        // Each button's intent is read right after its click, because getNextStartedActivity hands
        // out started intents in order and removes each one it returns.
        menu.btnAlphabet.performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals("Arab Tili", intent.getStringExtra("lessonLanguage"));
        assertEquals(app.getString(R.string.alphabet), intent.getStringExtra("trainingType"));
        menu.btnNumbers.performClick();
        assertEquals(app.getString(R.string.numbers), shadowOf(menu).getNextStartedActivity().getStringExtra("trainingType"));
        menu.btnDictionary.performClick();
        assertEquals(3, shadowOf(menu).getNextStartedActivity().getIntExtra("subjectID", 0));
        menu.btnQuiz.performClick();
        assertEquals(3, shadowOf(menu).getNextStartedActivity().getIntExtra("subjectID", 0));

        menu.spLessons.setSelection(10);
        menu.btnDescribeImage.performClick();
        intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(DescribeImageActivity.class.getName(), intent.getComponent().getClassName());
        // Lesson position 10 reaches the describe-image screen as Part 10, with its 60 image paths
        // sent twice: as an array and as a list that must match it.
        assertEquals(10, intent.getIntExtra("Part", 0));
        String[] list = intent.getStringArrayExtra("List");
        assertEquals(60, list.length);
        assertTrue(Arrays.asList(list).contains("naqliyot/fire_engine.png"));
        assertArrayEquals(list, intent.getStringArrayListExtra("FilesFullNames").toArray());
    }

    @Test
    public void databaseIsCopiedOnceThenKept() throws Exception {
        File db = app.getDatabasePath("bilimdon_db.db");
        // Each test starts with no database file; building the menu is what copies it in.
        assertFalse(db.exists());
        menu(1);
        assertTrue(db.exists());

        SQLiteDatabase copy = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Marking subject 2 inactive and building the menu again shows two things: the second
        // build kept the changed file instead of copying it again, and inactive subjects are left
        // out.
        copy.execSQL("UPDATE Biz_Quiz_Subject SET Status=0 WHERE QuizSubjectID=2");
        copy.close();
        assertEquals(Arrays.asList("Ingliz Tili", "Arab Tili"), items(menu(1).spSubjects.getAdapter()));
    }

    @Test
    public void quizzesAreSavedOnlineOnly() {
        SecureSharedPreferences.IsPlayingInOffline = true;
        menu(1);
        // Offline, building the menu stores no quiz set at all.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("quizs"));

        SecureSharedPreferences.IsPlayingInOffline = false;
        menu(1);
        // Online, it stores 9 entries under the quizs key.
        assertEquals(9, PreferenceManager.getDefaultSharedPreferences(app).getStringSet("quizs", null).size());
    }

    @Test
    public void dictionaryListsWordsAndSpeaksTheForeignWord() {
        // Per subject: the name of the dictionary's TextToSpeech field, the first and last lines
        // of the word grid, and the word that a click on the first line speaks.
        String[][] expected = {
                {"tts", "1.   apple - olma", "12.   cat - mushuk", "apple"},
                {"ttsRus", "1.   яблоко - olma", "12.   кошка - mushuk", "яблоко"},
                {"ttsAra", "1.   olma - تفاحة", "9.   it - كلب", "تفاحة"}};
        Locale[] voices = {Locale.US, new Locale("ru", "RU"), new Locale("ar", "EG")};
        for (int subject = 1; subject <= 3; subject++) {
            String[] words = expected[subject - 1];
            ConfigGameActivity menu = menu(subject);
            ActivityDictionary dictionary = open(menu, menu.btnDictionary, ActivityDictionary.class);
            List<String> lines = items(dictionary.gvEngWords.getAdapter());
            assertEquals(words[1], lines.get(0));
            assertEquals(words[2], lines.get(lines.size() - 1));

            // Clicking the first line speaks its foreign word, not the Uzbek side.
            dictionary.gvEngWords.performItemClick(null, 0, 0);
            TextToSpeech tts = ReflectionHelpers.getField(dictionary, words[0]);
            assertEquals(words[3], shadowOf(tts).getLastSpokenText());
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the host's part: the engine is ready
            // The expected voices are US English, Russian and Egyptian Arabic, in subject order.
            assertEquals(voices[subject - 1], shadowOf(tts).getCurrentLanguage());
        }
    }

    @Test
    public void gameEndsInResultsAndLeadsBackToTheMenu() {
        ConfigGameActivity menu = menu(1);
        GameActivity game = open(menu, menu.btnQuiz, GameActivity.class);
        // Quiz subject 1 gives a game of three questions.
        assertEquals(3, game.quizList.size());

        int firstScore = (int) game.quizList.get(0).MaxScore;
        for (int i = 0; i < 3; i++) {
            Quiz quiz = game.quizList.get(i);
            assertEquals(quiz.Question, game.tvGameQuestion.getText().toString());
            assertEquals(quiz.LevelStr + " - " + quiz.QuizTypeStr, game.tvGameInfo.getText().toString());
            int answer = items(game.lvAnswers.getAdapter()).indexOf(quiz.AnswersRight);
            // Only the first question gets the right answer. For the others, (answer + 1) % 4
            // picks the next of four items, so they are wrong: a right answer at position 3 gives
            // 0.
            game.lvAnswers.performItemClick(null, i == 0 ? answer : (answer + 1) % 4, 0);
        }
        // The third answer finishes the game and starts the results screen.
        assertTrue(game.isFinishing());

        // Clicking the answer list starts nothing more, so the intent open reads is the one the
        // last answer produced.
        PostGameActivity results = open(game, game.lvAnswers, PostGameActivity.class);
        // The score shows the first question's MaxScore, since it was the only right answer,
        // against 14 in total.
        assertEquals("14", results.tvTotalScoreCnt.getText().toString());
        assertEquals(Integer.toString(firstScore), results.tvScoreCnt.getText().toString());
        assertEquals("1", results.tvRightAnswersCnt.getText().toString());
        assertEquals("2", results.tvWrongAnswersCnt.getText().toString());
        assertEquals(View.GONE, results.tvWinners.getVisibility());

        results.btnGoToMainMenu.performClick();
        assertEquals(ConfigGameActivity.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());
        results.onBackPressed();
        // The first Back starts nothing; only the second returns to the menu.
        assertEquals(null, shadowOf(results).getNextStartedActivity());
        results.onBackPressed();
        assertEquals(ConfigGameActivity.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());
    }
}
