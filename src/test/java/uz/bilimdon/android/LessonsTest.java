/*
 * Checks the alphabet and number lessons of the three subject languages and the picture lesson,
 * each opened from the menu. A sound is identified by where its asset lies in the APK. Every file
 * descriptor given to the media player becomes "asset@" plus its offset and is recorded in played.
 * assertTapPlays compares the last record with the expected asset's offset. Picture answers are
 * chosen using the image's tag, which holds the right answer.
 */
package uz.bilimdon.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LessonsTest {
    /**
     * Every data source the media player was given, oldest first.
     */
    final List<DataSource> played = new ArrayList<DataSource>();

    @Before
    public void setUp() {
        // Resets the static flag other tests may leave set, so the menu behaves as online.
        SecureSharedPreferences.IsPlayingInOffline = false;
        // the host's part: media info for the asset that the player is given, named by its place in the APK
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Records each source and returns empty media info, so the player has info for it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo();
        });
    }

    AlphabetActivity lesson(int subjectID, boolean numbers) {
        ConfigGameActivity menu = PreGameTest.menu(subjectID);
        return PreGameTest.open(menu, numbers ? menu.btnNumbers : menu.btnAlphabet, AlphabetActivity.class);
    }

    Button letter(AlphabetActivity activity, int number) {
        // Letter buttons are the fields tvLetter1 to tvLetter36, read by reflection.
        return ReflectionHelpers.getField(activity, "tvLetter" + number);
    }

    /**
     * Counts visible buttons among the 36 slots; a lesson hides the slots it does not use.
     */
    int visibleLetters(AlphabetActivity activity) {
        int count = 0;
        for (int i = 1; i <= 36; i++)
            if (letter(activity, i).getVisibility() == View.VISIBLE) count++;
        return count;
    }

    void assertTapPlays(AlphabetActivity activity, int number, String asset) throws Exception {
        letter(activity, number).performClick();
        // openFd gives the asset's start offset, the same number the transform put into the
        // recorded source.
        long offset = activity.getAssets().openFd(asset).getStartOffset();
        assertEquals(DataSource.toDataSource("asset@" + offset), played.get(played.size() - 1));
    }

    @Test
    public void alphabetOfEachLanguageShowsLettersAndPlaysTheirSounds() throws Exception {
        AlphabetActivity english = lesson(1, false);
        assertEquals("Ingliz alifbosi", english.tvAlphabet.getText().toString());
        assertEquals(26, visibleLetters(english));
        assertEquals("Z", letter(english, 26).getText().toString());
        assertTapPlays(english, 26, "mp3/en/alph/26.mp3");

        AlphabetActivity russian = lesson(2, false);
        assertEquals(33, visibleLetters(russian));
        assertTapPlays(russian, 33, "mp3/ru/alph/33.mp3");

        AlphabetActivity arabic = lesson(3, false);
        assertEquals("Arab alifbosi", arabic.tvAlphabet.getText().toString());
        assertEquals(31, visibleLetters(arabic));
        // Arabic letters fill slots 6 to 36: slot 6 plays 1.mp3 and slot 36 plays 31.mp3, which is
        // 36 − 6 + 1 = 31 letters.
        assertEquals("ا", letter(arabic, 6).getText().toString());
        assertTapPlays(arabic, 6, "mp3/ar/alph/1.mp3");
        assertTapPlays(arabic, 36, "mp3/ar/alph/31.mp3");
    }

    @Test
    public void numbersShowOneToTenAndPlayTheirSounds() throws Exception {
        AlphabetActivity english = lesson(1, true);
        assertEquals("Ingliz Tili raqamlari", english.tvAlphabet.getText().toString());
        assertEquals(10, visibleLetters(english));
        // Slot 11 is hidden, and the tenth number spans two columns.
        assertEquals(View.GONE, letter(english, 11).getVisibility());
        assertEquals(2, ((TableRow.LayoutParams) letter(english, 10).getLayoutParams()).span);
        assertTapPlays(english, 10, "mp3/en/numb/10.mp3");

        AlphabetActivity arabic = lesson(3, true);
        assertEquals(10, visibleLetters(arabic));
        assertEquals("١٠", letter(arabic, 10).getText().toString());
        assertTapPlays(arabic, 3, "mp3/ar/numb/3.mp3");
        assertTapPlays(lesson(2, true), 7, "mp3/ru/numb/7.mp3");
    }

    DescribeImageActivity describeImage(int part) {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // as on a phone that the user touches
        ConfigGameActivity menu = PreGameTest.menu(1);
        // The part is chosen before the button is pressed, since the menu reads spLessons only on
        // click.
        menu.spLessons.setSelection(part);
        DescribeImageActivity activity = PreGameTest.open(menu, menu.btnDescribeImage, DescribeImageActivity.class);
        // Idles so the first picture and its answers are loaded before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }


    void answer(DescribeImageActivity activity, boolean right) {
        shadowOf(Looper.getMainLooper()).idle();
        // The picture's tag holds the right answer's text.
        String correct = (String) activity.imgSubj.getTag();
        int position = activity.answers.indexOf(correct);
        // A wrong answer takes the next position, wrapping around. With 6 answers and the right
        // one at 5, position 0 is tapped.
        if (!right) position = (position + 1) % activity.answers.size();
        activity.gridView.performItemClick(null, position, 0);
    }

    @Test
    public void describeImageOfOneFolderCountsRightAndWrongAnswers() {
        // Part 3 is the fourth entry of the menu's IMAGE_FOLDERS, captioned Naqliyot, with six
        // answer choices.
        DescribeImageActivity activity = describeImage(3);
        assertEquals("Rasmni tasvirlang: Naqliyot", activity.tvCurrentCaption.getText().toString());
        String picture = (String) activity.imgSubj.getTag();
        assertTrue(List.of("Car", "Bus", "Train", "Airplane", "Ship", "Fire engine").contains(picture));
        assertEquals(6, activity.gridView.getAdapter().getCount());
        assertTrue(activity.answers.contains(picture));

        answer(activity, true);
        assertEquals("1", activity.tvRightAnswersCount.getText().toString());
        assertEquals(R.drawable.correct_, shadowOf(activity.imgResult.getDrawable()).getCreatedFromResId());
        // The spoken name is read from the private tts field.
        TextToSpeech tts = ReflectionHelpers.getField(activity, "tts");
        assertEquals(picture, shadowOf(tts).getLastSpokenText());

        // Tapping the frame hides the result and shows the grid for the next picture.
        activity.frmDescribeImage.performClick();
        assertEquals(View.VISIBLE, activity.gridView.getVisibility());
        assertEquals(View.GONE, activity.imgResult.getVisibility());

        // The next picture's name is saved first, since after a wrong answer it is shown as the
        // right answer.
        String next = (String) activity.imgSubj.getTag();
        answer(activity, false);
        assertEquals("1", activity.tvWrongAnswersCount.getText().toString());
        assertEquals(R.drawable.wrong_, shadowOf(activity.imgResult.getDrawable()).getCreatedFromResId());
        assertEquals(next, activity.tvTheRightAnswer.getText().toString());
        assertEquals(View.VISIBLE, activity.layoutRightAnswer.getVisibility());
    }

    @Test
    public void describeImageGridScrolledOnALandscapeScreenShowsTheLastAnswers() {
        // "+land" switches the resource qualifiers to landscape before the activity is built.
        RuntimeEnvironment.setQualifiers("+land");
        DescribeImageActivity activity = describeImage(3);
        // Scrolling by one grid height reaches the end, where position 5 is the last of the six
        // answers.
        activity.gridView.scrollListBy(activity.gridView.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, activity.gridView.getLastVisiblePosition());
        // Each visible cell must show the answer at its own list position, so cells reused by
        // scrolling must be refilled.
        for (int i = 0; i < activity.gridView.getChildCount(); i++) {
            TextView cell = (TextView) activity.gridView.getChildAt(i);
            assertEquals(activity.answers.get(activity.gridView.getFirstVisiblePosition() + i), cell.getText().toString());
        }
    }

    @Test
    public void describeImageOfAllFoldersMixesTheirPictures() {
        // Part 10 is past the last folder index, 9, and mixes every folder: 60 answers in all.
        DescribeImageActivity activity = describeImage(10);
        assertEquals("Rasmni tasvirlang: Hammasi", activity.tvCurrentCaption.getText().toString());
        assertEquals(60, activity.allAnswers.size());
        assertTrue(activity.allAnswers.contains("Fire engine"));
        assertTrue(activity.allAnswers.contains("Test tube"));
        assertTrue(activity.answers.contains((String) activity.imgSubj.getTag()));
        // The mixed picture must still load an image.
        assertTrue(activity.imgSubj.getDrawable() != null);

        answer(activity, true);
        assertEquals("1", activity.tvRightAnswersCount.getText().toString());
    }
}
