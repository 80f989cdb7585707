/*
 * Shows a grid of letter or digit buttons for one lesson language and plays a recorded sound from
 * the app assets when a button is tapped. onCreate reads the lessonLanguage and trainingType
 * intent extras into two fields, sets the screen title, then fills, tags, resizes or hides the 36
 * fixed buttons. The integer tag stored on each button is the sound number. letternOnClick passes
 * the tag to speak, which builds an asset path from the same two fields, and playAudio replaces
 * the shared MediaPlayer with a new one for that file. The options menu opens the about screen or
 * clears the stored login data and goes to the home screen.
 */
package uz.bilimdon.android;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.Serializable;

/**
 * Holds one shared MediaPlayer; each tap releases it and creates a new one, so at most one sound
 * plays at a time.
 */
public class AlphabetActivity extends ActionBarActivity {

    // widjetlar.
    TextView tvAlphabet = null;
    /**
     * Thirty-six buttons are fixed slots in the layout; every language and mode reuses the same
     * slots, setting text and tag on the slots it needs and hiding the rest.
     */
    Button tvLetter1 = null;
    Button tvLetter2 = null;
    Button tvLetter3 = null;
    Button tvLetter4 = null;
    Button tvLetter5 = null;
    Button tvLetter6 = null;
    Button tvLetter7 = null;
    Button tvLetter8 = null;
    Button tvLetter9 = null;
    Button tvLetter10 = null;
    Button tvLetter11 = null;
    Button tvLetter12 = null;
    Button tvLetter13 = null;
    Button tvLetter14 = null;
    Button tvLetter15 = null;
    Button tvLetter16 = null;
    Button tvLetter17 = null;
    Button tvLetter18 = null;
    Button tvLetter19 = null;
    Button tvLetter20 = null;
    Button tvLetter21 = null;
    Button tvLetter22 = null;
    Button tvLetter23 = null;
    Button tvLetter24 = null;
    Button tvLetter25 = null;
    Button tvLetter26 = null;
    Button tvLetter27 = null;
    Button tvLetter28 = null;
    Button tvLetter29 = null;
    Button tvLetter30 = null;
    Button tvLetter31 = null;
    Button tvLetter32 = null;
    Button tvLetter33 = null;
    Button tvLetter34 = null;
    Button tvLetter35 = null;
    Button tvLetter36 = null;

    // variables
    public String CurrentLessonLang = "";            // joriy dars tili
    /**
     * Compared against the alphabet and numbers string resources, never against literals, so the
     * sender of the extra must pass the same resource text.
     */
    public String TrainingType = "";                 // Alphabet or Numbers

    // audio fayl o'yanadigan va to'xtatadigan OBYEKT
    private MediaPlayer mediaPlayer = null;

    /**
     * Every button must be set up here, before any tap, because the click handler relies on the
     * tag assigned in this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before the findViewById calls below; otherwise they return null
        // and the later setText calls fail.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alphabet);

        // widjetlar bilan dasturchi ishlashi uchun.
        tvAlphabet = (TextView) findViewById(R.id.tvAlphabet);
        // The button ids must exist in activity_alphabet; a missing id leaves the field null and
        // onCreate throws on its first setText.
        tvLetter1 = (Button) findViewById(R.id.tvLetter1);
        tvLetter2 = (Button) findViewById(R.id.tvLetter2);
        tvLetter3 = (Button) findViewById(R.id.tvLetter3);
        tvLetter4 = (Button) findViewById(R.id.tvLetter4);
        tvLetter5 = (Button) findViewById(R.id.tvLetter5);
        tvLetter6 = (Button) findViewById(R.id.tvLetter6);
        tvLetter7 = (Button) findViewById(R.id.tvLetter7);
        tvLetter8 = (Button) findViewById(R.id.tvLetter8);
        tvLetter9 = (Button) findViewById(R.id.tvLetter9);
        tvLetter10 = (Button) findViewById(R.id.tvLetter10);
        tvLetter11 = (Button) findViewById(R.id.tvLetter11);
        tvLetter12 = (Button) findViewById(R.id.tvLetter12);
        tvLetter13 = (Button) findViewById(R.id.tvLetter13);
        tvLetter14 = (Button) findViewById(R.id.tvLetter14);
        tvLetter15 = (Button) findViewById(R.id.tvLetter15);
        tvLetter16 = (Button) findViewById(R.id.tvLetter16);
        tvLetter17 = (Button) findViewById(R.id.tvLetter17);
        tvLetter18 = (Button) findViewById(R.id.tvLetter18);
        tvLetter19 = (Button) findViewById(R.id.tvLetter19);
        tvLetter20 = (Button) findViewById(R.id.tvLetter20);
        tvLetter21 = (Button) findViewById(R.id.tvLetter21);
        tvLetter22 = (Button) findViewById(R.id.tvLetter22);
        tvLetter23 = (Button) findViewById(R.id.tvLetter23);
        tvLetter24 = (Button) findViewById(R.id.tvLetter24);
        tvLetter25 = (Button) findViewById(R.id.tvLetter25);
        tvLetter26 = (Button) findViewById(R.id.tvLetter26);
        tvLetter27 = (Button) findViewById(R.id.tvLetter27);
        tvLetter28 = (Button) findViewById(R.id.tvLetter28);
        tvLetter29 = (Button) findViewById(R.id.tvLetter29);
        tvLetter30 = (Button) findViewById(R.id.tvLetter30);
        tvLetter31 = (Button) findViewById(R.id.tvLetter31);
        tvLetter32 = (Button) findViewById(R.id.tvLetter32);
        tvLetter33 = (Button) findViewById(R.id.tvLetter33);
        tvLetter34 = (Button) findViewById(R.id.tvLetter34);
        tvLetter35 = (Button) findViewById(R.id.tvLetter35);
        tvLetter36 = (Button) findViewById(R.id.tvLetter36);

        // An empty title is used as a "not decided" marker, so the label keeps its layout text
        // when neither mode matches.
        String title = "";
        // Both extras are optional; when one is absent its field keeps the initial empty value and
        // none of the language or mode branches below match.
        Serializable lessonLanguage = getIntent().getSerializableExtra("lessonLanguage");
        if (lessonLanguage != null) {
            CurrentLessonLang = lessonLanguage.toString(); // joriy dars tili
        }

        Serializable trainingType = getIntent().getSerializableExtra("trainingType");
        if (trainingType != null) {
            TrainingType = trainingType.toString(); // dars turi(alphabet or numbers)
        }

        // alphabitning nomini aniqlash uchun.
        if (CurrentLessonLang != "") {
            // The language name is put into the alphabet_lang format string, so the final title
            // depends on that resource's placeholder.
            if (TrainingType.equals(getResources().getString(R.string.alphabet))) {
                title = String.format(getResources().getString(R.string.alphabet_lang), CurrentLessonLang);
                // Every occurrence of "Tili " is removed, including one in the resource text
                // itself; with "Rus Tili" only the word "Rus" is left, and a trailing "Tili" with
                // no space after it stays.
                if (title.contains("Tili ")) {
                    title = title.replace("Tili ", "");
                }

            } else if (TrainingType.equals(getResources().getString(R.string.numbers))) {
                // In the numbers mode the language name is inserted unchanged, so "Tili" remains
                // in that title.
                title = String.format(getResources().getString(R.string.numbers_lang), CurrentLessonLang);
            }

        }
        // title aniqlangan bo'lsa vazifasini bajaramiz.
        if (title != "") {
            // Only set when one of the two modes matched above.
            tvAlphabet.setText(title); // formada yozuv aniqlab beramiz.
        }

        // alphabet bilan ishlanayatgan bo'lsa...
        if (TrainingType.equals(getResources().getString(R.string.alphabet))) {
            // ingliz tili alfavti
            if (CurrentLessonLang.equals("Ingliz Tili")) {
                // For this alphabet each tag equals the button's position, 1 to 26, so button N
                // plays sound N.
                tvLetter1.setText("A");
                tvLetter1.setTag(1);

                tvLetter2.setText("B");
                tvLetter2.setTag(2);

                tvLetter3.setText("C");
                tvLetter3.setTag(3);

                tvLetter4.setText("D");
                tvLetter4.setTag(4);

                tvLetter5.setText("E");
                tvLetter5.setTag(5);

                tvLetter6.setText("F");
                tvLetter6.setTag(6);

                tvLetter7.setText("G");
                tvLetter7.setTag(7);

                tvLetter8.setText("H");
                tvLetter8.setTag(8);

                tvLetter9.setText("I");
                tvLetter9.setTag(9);

                tvLetter10.setText("J");
                tvLetter10.setTag(10);

                tvLetter11.setText("K");
                tvLetter11.setTag(11);

                tvLetter12.setText("L");
                tvLetter12.setTag(12);

                tvLetter13.setText("M");
                tvLetter13.setTag(13);

                tvLetter14.setText("N");
                tvLetter14.setTag(14);

                tvLetter15.setText("O");
                tvLetter15.setTag(15);

                tvLetter16.setText("P");
                tvLetter16.setTag(16);

                tvLetter17.setText("Q");
                tvLetter17.setTag(17);

                tvLetter18.setText("R");
                tvLetter18.setTag(18);

                tvLetter19.setText("S");
                tvLetter19.setTag(19);

                tvLetter20.setText("T");
                tvLetter20.setTag(20);

                tvLetter21.setText("U");
                tvLetter21.setTag(21);

                tvLetter22.setText("V");
                tvLetter22.setTag(22);

                tvLetter23.setText("W");
                tvLetter23.setTag(23);

                tvLetter24.setText("X");
                tvLetter24.setTag(24);

                tvLetter25.setText("Y");
                tvLetter25.setTag(25);

                tvLetter26.setText("Z");
                tvLetter26.setTag(26);

                // The ten slots after Z are made invisible, not gone, so they still take their
                // space and the grid keeps its shape.
                tvLetter27.setVisibility(View.INVISIBLE);
                tvLetter28.setVisibility(View.INVISIBLE);
                tvLetter29.setVisibility(View.INVISIBLE);
                tvLetter30.setVisibility(View.INVISIBLE);
                tvLetter31.setVisibility(View.INVISIBLE);
                tvLetter32.setVisibility(View.INVISIBLE);
                tvLetter33.setVisibility(View.INVISIBLE);
                tvLetter34.setVisibility(View.INVISIBLE);
                tvLetter35.setVisibility(View.INVISIBLE);
                tvLetter36.setVisibility(View.INVISIBLE);
            }
            // RUs tili alfaviti
            else if (CurrentLessonLang.equals("Rus Tili")) {
                // Slots 27 to 34 are made visible before use; 33 letters then fill buttons 1 to 33
                // with tags equal to their position, and 34 to 36 are hidden at the end of the
                // branch.
                tvLetter27.setVisibility(View.VISIBLE);
                tvLetter28.setVisibility(View.VISIBLE);
                tvLetter29.setVisibility(View.VISIBLE);
                tvLetter30.setVisibility(View.VISIBLE);
                tvLetter31.setVisibility(View.VISIBLE);
                tvLetter32.setVisibility(View.VISIBLE);
                tvLetter33.setVisibility(View.VISIBLE);
                tvLetter34.setVisibility(View.VISIBLE);

                tvLetter1.setText("А");
                tvLetter1.setTag(1);

                tvLetter2.setText("Б");
                tvLetter2.setTag(2);

                tvLetter3.setText("В");
                tvLetter3.setTag(3);

                tvLetter4.setText("Г");
                tvLetter4.setTag(4);

                tvLetter5.setText("Д");
                tvLetter5.setTag(5);

                tvLetter6.setText("Е");
                tvLetter6.setTag(6);

                tvLetter7.setText("Ё");
                tvLetter7.setTag(7);

                tvLetter8.setText("Ж");
                tvLetter8.setTag(8);

                tvLetter9.setText("З");
                tvLetter9.setTag(9);

                tvLetter10.setText("И");
                tvLetter10.setTag(10);

                tvLetter11.setText("Й");
                tvLetter11.setTag(11);

                tvLetter12.setText("К");
                tvLetter12.setTag(12);

                tvLetter13.setText("Л");
                tvLetter13.setTag(13);

                tvLetter14.setText("М");
                tvLetter14.setTag(14);

                tvLetter15.setText("Н");
                tvLetter15.setTag(15);

                tvLetter16.setText("О");
                tvLetter16.setTag(16);

                tvLetter17.setText("П");
                tvLetter17.setTag(17);

                tvLetter18.setText("Р");
                tvLetter18.setTag(18);

                tvLetter19.setText("С");
                tvLetter19.setTag(19);

                tvLetter20.setText("Т");
                tvLetter20.setTag(20);

                tvLetter21.setText("У");
                tvLetter21.setTag(21);

                tvLetter22.setText("Ф");
                tvLetter22.setTag(22);

                tvLetter23.setText("Х");
                tvLetter23.setTag(23);

                tvLetter24.setText("Ц");
                tvLetter24.setTag(24);

                tvLetter25.setText("Ч");
                tvLetter25.setTag(25);

                tvLetter26.setText("Ш");
                tvLetter26.setTag(26);

                tvLetter27.setText("Щ");
                tvLetter27.setTag(27);

                tvLetter28.setText("Ъ");
                tvLetter28.setTag(28);

                tvLetter29.setText("Ы");
                tvLetter29.setTag(29);

                tvLetter30.setText("Ь");
                tvLetter30.setTag(30);

                tvLetter31.setText("Э");
                tvLetter31.setTag(31);

                tvLetter32.setText("Ю");
                tvLetter32.setTag(32);

                tvLetter33.setText("Я");
                tvLetter33.setTag(33);

                tvLetter34.setVisibility(View.INVISIBLE);
                tvLetter35.setVisibility(View.INVISIBLE);
                tvLetter36.setVisibility(View.INVISIBLE);
            }
            // arab tili alfaviti
            else if (CurrentLessonLang.equals("Arab Tili")) {
                tvLetter27.setVisibility(View.VISIBLE);
                tvLetter28.setVisibility(View.VISIBLE);
                tvLetter29.setVisibility(View.VISIBLE);
                tvLetter30.setVisibility(View.VISIBLE);
                tvLetter36.setVisibility(View.VISIBLE);

                // Here the tag is not the slot number. Within each group of six buttons the tags
                // run backwards, so tvLetter1 gets tag 6 and tvLetter6 gets tag 1, and tvLetter7
                // gets 12; a tap on button 1 therefore plays sound 6 from the ar folder.
                tvLetter1.setText("ح");
                tvLetter1.setTag(6);
                tvLetter1.setTextSize(24);
                tvLetter2.setText("ج");
                tvLetter2.setTag(5);
                tvLetter2.setTextSize(24);
                tvLetter3.setText("ث");
                tvLetter3.setTag(4);
                tvLetter3.setTextSize(24);
                tvLetter4.setText("ت");
                tvLetter4.setTag(3);
                tvLetter4.setTextSize(24);
                tvLetter5.setText("ب");
                tvLetter5.setTag(2);
                tvLetter5.setTextSize(24);
                tvLetter6.setText("ا");
                tvLetter6.setTag(1);
                tvLetter6.setTextSize(24);
                tvLetter7.setText("س");
                tvLetter7.setTextSize(24);
                tvLetter7.setTag(12);
                tvLetter8.setText("ز");
                tvLetter8.setTag(11);
                tvLetter8.setTextSize(24);
                tvLetter9.setText("ر");
                tvLetter9.setTag(10);
                tvLetter9.setTextSize(24);
                tvLetter10.setText("ذ");
                tvLetter10.setTag(9);
                tvLetter10.setTextSize(24);
                tvLetter11.setText("د");
                tvLetter11.setTag(8);
                tvLetter11.setTextSize(24);
                tvLetter12.setText("خ");
                tvLetter12.setTag(7);
                tvLetter12.setTextSize(24);
                tvLetter13.setText("ع");
                tvLetter13.setTag(18);
                tvLetter13.setTextSize(24);
                tvLetter14.setText("ظ");
                tvLetter14.setTag(17);
                tvLetter14.setTextSize(24);
                tvLetter15.setText("ط");
                tvLetter15.setTag(16);
                tvLetter15.setTextSize(24);
                tvLetter16.setText("ض");
                tvLetter16.setTag(15);
                tvLetter16.setTextSize(24);
                tvLetter17.setText("ص");
                tvLetter17.setTag(14);
                tvLetter17.setTextSize(24);
                tvLetter18.setText("ش");
                tvLetter18.setTag(13);
                tvLetter18.setTextSize(24);
                tvLetter19.setText("م");
                tvLetter19.setTag(24);
                tvLetter19.setTextSize(24);
                tvLetter20.setText("ل");
                tvLetter20.setTag(23);
                // Buttons 20 to 30 and 36 get their larger text size in one block further down,
                // not next to their text.
                tvLetter21.setText("ك");
                tvLetter21.setTag(22);
                tvLetter22.setText("ق");
                tvLetter22.setTag(21);
                tvLetter23.setText("ف");
                tvLetter23.setTag(20);
                tvLetter24.setText("غ");
                tvLetter24.setTag(19);
                // Buttons 25, 26 and 36 get tags 30, 29 and 31. So tvLetter36 carries the highest
                // sound number even though slots 31 to 35 are hidden.
                tvLetter25.setText("ِ");
                tvLetter25.setTag(30);
                tvLetter26.setText("َ");
                tvLetter26.setTag(29);
                tvLetter27.setText("ي");
                tvLetter27.setTag(28);
                tvLetter28.setText("و");
                tvLetter28.setTag(27);
                tvLetter29.setText("ه");
                tvLetter29.setTag(26);
                tvLetter30.setText("ن");
                tvLetter30.setTag(25);
                tvLetter36.setText("ُ");
                tvLetter36.setTag(31);

                tvLetter20.setTextSize(24);
                tvLetter21.setTextSize(24);
                tvLetter22.setTextSize(24);
                tvLetter23.setTextSize(24);
                tvLetter24.setTextSize(24);
                tvLetter25.setTextSize(24);
                tvLetter26.setTextSize(24);
                tvLetter27.setTextSize(24);
                tvLetter28.setTextSize(24);
                tvLetter29.setTextSize(24);
                tvLetter30.setTextSize(24);
                tvLetter36.setTextSize(24);

                // Slots 31 to 35 stay hidden; only 1 to 30 and 36 are shown for this alphabet.
                tvLetter31.setVisibility(View.INVISIBLE);
                tvLetter32.setVisibility(View.INVISIBLE);
                tvLetter33.setVisibility(View.INVISIBLE);
                tvLetter34.setVisibility(View.INVISIBLE);

                tvLetter34.setVisibility(View.INVISIBLE);
                tvLetter35.setVisibility(View.INVISIBLE);
            }
        }

        // Raqamlar bilan ishlanayatgan bo'lsa...
        else if (TrainingType.equals(getResources().getString(R.string.numbers))) {
            // ingliz va rus tili
            if (CurrentLessonLang.equals("Ingliz Tili") || CurrentLessonLang.equals("Rus Tili")) {
                // The English and Russian number screens share the same digits and tags 1 to 10,
                // but speak still looks in the en or ru folder.
                tvLetter1.setText("1");
                tvLetter1.setTag(1);

                tvLetter2.setText("2");
                tvLetter2.setTag(2);

                tvLetter3.setText("3");
                tvLetter3.setTag(3);

                tvLetter4.setText("4");
                tvLetter4.setTag(4);

                tvLetter5.setText("5");
                tvLetter5.setTag(5);

                tvLetter6.setText("6");
                tvLetter6.setTag(6);

                tvLetter7.setText("7");
                tvLetter7.setTag(7);

                tvLetter8.setText("8");
                tvLetter8.setTag(8);

                tvLetter9.setText("9");
                tvLetter9.setTag(9);

                tvLetter10.setText("10");
                tvLetter10.setTag(10);

                // The cast needs tvLetter10's parent to be a TableRow; a different parent type
                // throws ClassCastException here. A span of 2 lets "10" fill two cells.
                TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) tvLetter10.getLayoutParams();
                layoutParams.span = 2;
                tvLetter10.setLayoutParams(layoutParams);

                // GONE rather than INVISIBLE frees the cell, so the widened tvLetter10 can take
                // its place without pushing the row wider.
                tvLetter11.setVisibility(View.GONE);
            }
            else if (CurrentLessonLang.equals("Arab Tili"))
            {
                // The Arabic digits keep tags 1 to 10, the same numbering as the other number
                // screens, so only the folder in the sound path differs.
                tvLetter1.setText("١");
                tvLetter1.setTag(1);

                tvLetter2.setText("٢");
                tvLetter2.setTag(2);

                tvLetter3.setText("٣");
                tvLetter3.setTag(3);

                tvLetter4.setText("٤");
                tvLetter4.setTag(4);

                tvLetter5.setText("٥");
                tvLetter5.setTag(5);

                tvLetter6.setText("٦");
                tvLetter6.setTag(6);

                tvLetter7.setText("٧");
                tvLetter7.setTag(7);

                tvLetter8.setText("٨");
                tvLetter8.setTag(8);

                tvLetter9.setText("٩");
                tvLetter9.setTag(9);

                tvLetter10.setText("١٠");
                tvLetter10.setTag(10);

                // Here tvLetter10 keeps a single cell, so slot 11 is only made invisible to keep
                // its space in the row.
                tvLetter11.setVisibility(View.INVISIBLE);
            }
            // This hiding runs after both language branches, and also when the language matches
            // neither, so slots 12 to 36 are always hidden in the numbers mode.
            tvLetter12.setVisibility(View.INVISIBLE);
            tvLetter13.setVisibility(View.INVISIBLE);
            tvLetter14.setVisibility(View.INVISIBLE);
            tvLetter14.setVisibility(View.INVISIBLE);
            tvLetter15.setVisibility(View.INVISIBLE);
            tvLetter16.setVisibility(View.INVISIBLE);
            tvLetter17.setVisibility(View.INVISIBLE);
            tvLetter18.setVisibility(View.INVISIBLE);
            tvLetter19.setVisibility(View.INVISIBLE);
            tvLetter20.setVisibility(View.INVISIBLE);
            tvLetter21.setVisibility(View.INVISIBLE);
            tvLetter22.setVisibility(View.INVISIBLE);
            tvLetter23.setVisibility(View.INVISIBLE);
            tvLetter24.setVisibility(View.INVISIBLE);
            tvLetter24.setVisibility(View.INVISIBLE);
            tvLetter25.setVisibility(View.INVISIBLE);
            tvLetter26.setVisibility(View.INVISIBLE);
            tvLetter27.setVisibility(View.INVISIBLE);
            tvLetter28.setVisibility(View.INVISIBLE);
            tvLetter29.setVisibility(View.INVISIBLE);
            tvLetter30.setVisibility(View.INVISIBLE);
            tvLetter31.setVisibility(View.INVISIBLE);
            tvLetter32.setVisibility(View.INVISIBLE);
            tvLetter33.setVisibility(View.INVISIBLE);
            tvLetter34.setVisibility(View.INVISIBLE);
            tvLetter34.setVisibility(View.INVISIBLE);
            tvLetter35.setVisibility(View.INVISIBLE);
            tvLetter36.setVisibility(View.INVISIBLE);
        }

    }

    // bu funksiya tanlangan harf nomni gvoracha yordamida o'qiydi.
    private void speak(Object indexNum) {
        // Any failure, including a null tag whose toString throws, is caught and printed, so a tap
        // never crashes the screen; at most no sound plays.
        try {
            // The path is built as mp3/<language>/<mode>/<tag>.mp3. A language or mode that
            // matches no branch adds no folder, so the path loses that part.
            String fileName = "mp3/";
            String index = indexNum.toString();

            // tilga ko'ra ovoz faylini qidirish.
            if (CurrentLessonLang.equals("Ingliz Tili")) {
                fileName += "en/";
            }
            else if (CurrentLessonLang.equals("Rus Tili")) {
                fileName += "ru/";
            }
            else if (CurrentLessonLang.equals("Arab Tili")) {
                fileName += "ar/";
            }

            // Alphabitning harf nomlariyni yoki raqamlar nomlarini audio faylini izlash.
            if (TrainingType.equals(getResources().getString(R.string.alphabet))) {
                fileName += "alph/";
            }
            else if (TrainingType.equals(getResources().getString(R.string.numbers))) {
                fileName += "numb/";
            }

            // Example: English alphabet and tag 3 give "mp3/en/alph/3.mp3"; Arabic numbers and tag
            // 10 give "mp3/ar/numb/10.mp3".
            fileName += index + ".mp3";

            // audio faylning o'zini o'ynash
            playAudio(fileName);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // audio faylini o'yanadigan funksiya.
    private void playAudio(String fileName) {
        // An asset that is missing or cannot be opened throws inside this try; the error is
        // printed and no sound plays.
        try {
            // The old player is released first, so a quick second tap cuts off the sound that is
            // playing instead of overlapping it.
            killMediaPlayer();

            mediaPlayer = new MediaPlayer();
            // The file is read from the APK assets through a descriptor, using its offset and
            // length inside the package.
            AssetFileDescriptor descriptor = getAssets().openFd(fileName);
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor
                    .getLength());
            // The descriptor is closed as soon as the data source is set; prepare and start below
            // no longer use it.
            descriptor.close();

            // prepare is synchronous and blocks the UI thread until the file is ready; start must
            // come after it.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the player when the screen is destroyed, so a sound does not keep its resources
     * after the activity closes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        killMediaPlayer();
    }

    /**
     * Safe to call before any sound was played, since the field starts as null. The field still
     * points to the released player afterwards, and the next playAudio overwrites it.
     */
    private void killMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // harf ustiga bosganda ishlaydigon funksiya.
    // bu yuqoridagi speak(s) metodini chaqarib, audio faylini o'ynab beradi.
    public void letternOnClick(View view) {
        // Expects a Button; any other view type passed here throws ClassCastException.
        Button currentLetter = (Button) view;
        if (currentLetter != null) {
            String letter = currentLetter.getText().toString();
            Object tag = currentLetter.getTag();

            // A button whose text is a single space plays nothing.
            if (!letter.equals(" ")) {
                speak(tag);
            }
        }
    }

    /**
     * Both menu resources are inflated into the same menu, so their items appear together.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_about_app, menu);

        this.getMenuInflater().inflate(R.menu.menu_log_out, menu);

        return true;
    }

    /**
     * Every branch except action_settings falls through to the superclass call at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is accepted but does nothing.
            return true;
        } else if (id == R.id.menu_about_app) {
            showAboutActivity();
        } else if (id == R.id.menu_log_out) {
            // Clears every value in the login preferences file, then sends the user to the home
            // screen; this activity is not finished here.
            getSharedPreferences(AuthActivity.AUTH_STATIC_DATA, MODE_PRIVATE).edit().clear().commit();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        // Returns the superclass result for the about and log-out items as well as any unknown
        // item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Started for a result with request code 1, though this class defines no handler for the
     * result.
     */
    public void showAboutActivity() {
        Intent aboutGameActivityIntent = new Intent(this, AboutActivity.class);
        startActivityForResult(aboutGameActivityIntent,1);
    }

}
