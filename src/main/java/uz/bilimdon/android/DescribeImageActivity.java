/*
 * Runs a picture quiz: it shows an image from the app's assets, offers six answer texts in a grid,
 * scores the pick, speaks feedback through text-to-speech, and moves to the next image when the
 * screen is tapped. onCreate reads the intent extras "Part", "List" and "FilesFullNames" and picks
 * an asset folder. It turns the file names into answer texts and shuffles the question order, then
 * calls getNext. getNext loads an image, which stores the correct answer in imgSubj's tag, and
 * then builds the choices. The grid click handler compares the chosen text with that tag and
 * updates the counters.
 */
package uz.bilimdon.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnInitListener so that the TextToSpeech instance created in onCreate reports back to
 * onInit when its engine is ready.
 */
public class DescribeImageActivity extends Activity implements TextToSpeech.OnInitListener {

	/**
	 * Asset file names for the chosen folder, without a folder prefix, after
	 * removeSystemImageFiles has filtered them; getNextQuestion indexes into it through
	 * randomQuestionsNumbers.
	 */
	List<String> fileNamesWithFolderName = new ArrayList<String>();
    /**
     * Pool of answer texts taken from the file names; getNext reshuffles it on each question so
     * that its first entries act as random wrong choices.
     */
    List<String> allAnswers = new ArrayList<String>();
	/**
	 * The six choices for the current image; ImageAdapter reads it directly to fill the grid.
	 */
	List<String> answers = new ArrayList<String>();
	/**
	 * Full asset paths used only in the ALL category; loadImageFromAll shuffles this list and
	 * takes its first entry.
	 */
	List<String> allFilesFullNames = new ArrayList<String>(); // ALL category

	/**
	 * Asset folder names; the same strings plus "/" are stripped from paths to turn a file path
	 * into answer text. ALL is never stripped, because it is not a folder.
	 */
	private final String ILM_PATH_PREFIX = "ilm - fan";
	private final String IQTISOD_PATH_PREFIX = "iqtisod";
	private final String KASBLAR_PATH_PREFIX = "kasblar";
	private final String NAQLIYOT_PATH_PREFIX = "naqliyot";
	private final String OZIQ_OVQAT_PATH_PREFIX = "oziq ovqat";
	private final String TABIAT_VA_HAYVONOT_PATH_PREFIX = "tabiat va hayvonot";
	private final String TEXNIKA_PATH_PREFIX = "texnika";
	private final String TIBBIYOT_PATH_PREFIX = "tibbiyot";
	private final String XAR_HIL_PATH_PREFIX = "xar hil";
	private final String XOJALIK_PATH_PREFIX = "xojalik";
	private final String ALL_PATH_PREFIX = "ALL";

	/**
	 * Set from partNum in onCreate; stays empty if the "Part" extra is missing or out of range.
	 */
	String pathToImages = "";

	GridView gridView;

	ImageView imgResult;
	ImageView imgSubj;

	RelativeLayout frmDescribeImage;
	RelativeLayout layoutRightAnswer;

	TextView tvAnswer;
	TextView tvRightAnswersCount;
	TextView tvWrongAnswersCount;
	TextView tvCurrentCaption;
	TextView tvTheRightAnswer;
	TextView tvTouchScreen;

	String currentSelectedAnswer = "";

	int rightAnswersCount = 0;
	int wrongAnswersCount = 0;
	int currentQuestionIndex = 0;
	/**
	 * Holds the index of the question just served, which is one less than currentQuestionIndex
	 * after getNextQuestion.
	 */
	int CurrentQuestionIndex = 0;
	int currentQuestionIndexRandomized = 0;

	Locale localeEn = new Locale("en");

	/**
	 * Set to null by onInit when the engine fails, so every speak call checks for null first.
	 */
	private TextToSpeech tts;
	/**
	 * Category index from the intent: 0 to 9 select a folder, and 10 selects ALL.
	 */
	int partNum = 0;
	String[] list = null;
	String[] listFromMain = null;

	@Override
	public void onInit(int status) {

		// Any exception from setLanguage is swallowed, which leaves tts usable but in its default
		// language.
		try {
			if (status == TextToSpeech.SUCCESS) {
				tts.setLanguage(Locale.US);
			} else {
				tts = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		if (tts != null) {
            // Stopping and then shutting down releases the speech engine when the activity goes
            // away.
            tts.stop();
            tts.shutdown();
		}
		super.onDestroy();
	}

	/**
	 * A shuffled permutation of 0 to allAnswers.size()-1; generateRandomQuestionsNumbers appends
	 * to it and never clears it.
	 */
	ArrayList<Integer> randomQuestionsNumbers = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_describe_image);

		frmDescribeImage = (RelativeLayout) this
				.findViewById(R.id.frmDescribeImage);
		layoutRightAnswer = (RelativeLayout) this
				.findViewById(R.id.layoutRightAnswer);

		imgSubj = (ImageView) findViewById(R.id.imgSubj2);
		imgResult = (ImageView) findViewById(R.id.imgResult2);

		tvTouchScreen = (TextView) findViewById(R.id.tvTouchScreen2);
		tvAnswer = (TextView) findViewById(R.id.tvAnswer2);
		tvTheRightAnswer = (TextView) findViewById(R.id.tvTheRightAnswer);
		tvRightAnswersCount = (TextView) findViewById(R.id.tvRightAnswersCount3);
		tvWrongAnswersCount = (TextView) findViewById(R.id.tvWrongAnswersCount3);
		tvCurrentCaption = (TextView) findViewById(R.id.tvCurrentCaption2);

		String caption = "";

		gridView = (GridView) findViewById(R.id.grdAnswers2);

		Object partNumObject = getIntent().getSerializableExtra("Part");

		if (partNumObject != null) {
			partNum = Integer.parseInt(partNumObject.toString());

			// Looks up the caption by name, so partNum 2 resolves the string resource
			// "lessonImagesAct3".
			int resId = getResources().getIdentifier(
					"lessonImagesAct" + (partNum + 1), "string",
					getPackageName());
			caption = getString(resId);

			if (partNum == 0)
				pathToImages = ILM_PATH_PREFIX;
			else if (partNum == 1)
				pathToImages = IQTISOD_PATH_PREFIX;
			else if (partNum == 2)
				pathToImages = KASBLAR_PATH_PREFIX;
			else if (partNum == 3)
				pathToImages = NAQLIYOT_PATH_PREFIX;
			else if (partNum == 4)
				pathToImages = OZIQ_OVQAT_PATH_PREFIX;
			else if (partNum == 5)
				pathToImages = TABIAT_VA_HAYVONOT_PATH_PREFIX;
			else if (partNum == 6)
				pathToImages = TEXNIKA_PATH_PREFIX;
			else if (partNum == 7)
				pathToImages = TIBBIYOT_PATH_PREFIX;
			else if (partNum == 8)
				pathToImages = XAR_HIL_PATH_PREFIX;
			else if (partNum == 9)
				pathToImages = XOJALIK_PATH_PREFIX;
			else if (partNum == 10)
				pathToImages = ALL_PATH_PREFIX;
		}

		// The "List" extra is kept as a copy in listFromMain; list itself is replaced below unless
		// ALL is chosen.
		list = (String[]) getIntent().getSerializableExtra("List");
		listFromMain = list.clone();

		allFilesFullNames = (ArrayList<String>) getIntent().getSerializableExtra(
				"FilesFullNames");

		caption = getResources().getString(R.string.lessonImagesCaption) + " "
				+ caption;
		tvCurrentCaption.setText(caption);

		tts = new TextToSpeech(this, this);

		// For a folder category, the names come straight from the assets folder, so loadImage
		// later prepends "folder/". For ALL, the list passed in is used.
		if (partNum != 10) // ALL not selected
		{
			list = getImageFileNamesFromAssets(pathToImages);
		} else // All selected
		{
			list = listFromMain.clone();
		}

		// The order matters: filter the names, derive answers, then build the random order.
		// getNext needs both allAnswers and randomQuestionsNumbers to be filled.
		fileNamesWithFolderName = new ArrayList<String>(Arrays.asList(list));
		fileNamesWithFolderName = removeSystemImageFiles();

		// Building correct answers
		allAnswers = retrieveAnswersFromImageFileNames();
		generateRandomQuestionsNumbers();

		getNext();

		// A tap only advances once a result image is showing, so taps before an answer has been
		// picked do nothing.
		frmDescribeImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (imgResult.getVisibility() == View.VISIBLE) {
					imgResult.setVisibility(View.GONE);
					tvAnswer.setEnabled(true);
					tvAnswer.setText("");
					tvAnswer.setTextColor(Color.BLACK);

					getNext();
				}
			}
		});

		// Create a message handling object as an anonymous class.
		AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// getItemAtPosition goes through ImageAdapter.getItem, which searches the stored
				// views by tag.
				TextView selectedTextView = (TextView) gridView
						.getItemAtPosition(position);

				// Get the text of the clicked answer

				currentSelectedAnswer = (String) selectedTextView.getText();
				// The trimmed text is what gets compared, case-insensitively, with the trimmed tag
				// below.
				tvAnswer.setText(currentSelectedAnswer.trim());

				String correctAnswer = getCorrectAnswer();
				String currentAnswer = tvAnswer.getText().toString();

				// An empty pick is ignored: nothing is counted and the grid stays open.
				if (!TextUtils.isEmpty(currentAnswer)) {
					String finalAnswer = "";

					if (currentAnswer.trim().equalsIgnoreCase(
							correctAnswer.trim())) {
						tvAnswer.setTextColor(Color.BLACK);
						imgResult.setImageResource(R.drawable.correct_);
						rightAnswersCount++;
						finalAnswer = correctAnswer;

						// Speech is skipped while the engine is still talking, so feedback can be
						// dropped when answers come quickly.
						if (tts != null && !tts.isSpeaking())
							tts.speak(finalAnswer, TextToSpeech.QUEUE_FLUSH,
									null);
					} else {
						tvAnswer.setTextColor(Color.RED);
						layoutRightAnswer.setVisibility(View.VISIBLE);
						wrongAnswersCount++;

						imgResult.setImageResource(R.drawable.wrong_);

						tvTheRightAnswer.setTextColor(Color.BLACK);
						tvTheRightAnswer.setText(correctAnswer.trim());
						tvTheRightAnswer.setVisibility(View.VISIBLE);
						tvTheRightAnswer.setVisibility(View.VISIBLE);

						String wrongAnswerPlayFile = getResources().getString(
								R.string.yourAnswerIsWrong);

						if (tts != null && !tts.isSpeaking())
							tts.speak(wrongAnswerPlayFile,
									TextToSpeech.QUEUE_FLUSH, null);
					}

					tvRightAnswersCount.setText(Integer
							.toString(rightAnswersCount));
					tvWrongAnswersCount.setText(Integer
							.toString(wrongAnswersCount));

					// Hiding the grid allows one answer per question; the tap listener on
					// frmDescribeImage then calls getNext.
					gridView.setVisibility(View.GONE);
					imgResult.setVisibility(View.VISIBLE);

					tvTouchScreen.setVisibility(View.VISIBLE);
				}
			}

		};

		// Now hook into our object and set its onItemClickListener member
		// to our class handler object.
		gridView.setOnItemClickListener(mMessageClickedHandler);
	}

    /**
     * Returns true without adding any items to the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
	
	/**
	 * Reads the tag that loadImage or loadImageFromAll set. If loading threw an IOException, the
	 * tag keeps its earlier value, or null before the first success.
	 */
	private String getCorrectAnswer() {
		return (String) imgSubj.getTag();
	}

	/**
	 * Drops only names that contain both ".jpg" and "android". For example, "android_logo.jpg" is
	 * removed, while "android.png" and "cat.jpg" are kept.
	 */
	private List<String> removeSystemImageFiles() {
		List<String> result = new ArrayList<String>();

		for (int j = 0; j < fileNamesWithFolderName.size(); j++) {
			String fileName = fileNamesWithFolderName.get(j);

			if (!(fileName.contains(".jpg") && fileName.contains("android")))
				result.add(fileName);

		}

		return result;
	}

	/**
	 * Derives the answer from the path. For example, "texnika/mobile_phone.png" loses "texnika/",
	 * becomes "mobile phone", and is capitalised to "Mobile phone". Only ".png" is stripped, and
	 * the stripped name must not be empty, or charAt(0) throws.
	 */
	private void loadImage(String path) {
		try {
			InputStream image = getAssets().open(path);
			Drawable d = Drawable.createFromStream(image, null);
			image.close();
			imgSubj.setImageDrawable(d);

			String correctAnswer = path;

			correctAnswer = correctAnswer
					.replace(XAR_HIL_PATH_PREFIX + "/", "")
					.replace(IQTISOD_PATH_PREFIX + "/", "")
					.replace(ILM_PATH_PREFIX + "/", "")
					.replace(KASBLAR_PATH_PREFIX + "/", "")
					.replace(XOJALIK_PATH_PREFIX + "/", "")
					.replace(TIBBIYOT_PATH_PREFIX + "/", "")
					.replace(TEXNIKA_PATH_PREFIX + "/", "")
					.replace(NAQLIYOT_PATH_PREFIX + "/", "")
					.replace(OZIQ_OVQAT_PATH_PREFIX + "/", "")
					.replace(TABIAT_VA_HAYVONOT_PATH_PREFIX + "/", "")
					.replace("_", " ").replace(".png", "");

			String firstChar = Character.toString(correctAnswer.charAt(0));
			// Uses an English locale so that upper-casing follows English rules, not the device
			// locale's.
			firstChar = firstChar.toUpperCase(localeEn);

			correctAnswer = correctAnswer.substring(1, correctAnswer.length());
			correctAnswer = firstChar + correctAnswer;

			imgSubj.setTag(correctAnswer);
		} catch (IOException ex) {
		}
	}

	/**
	 * Shuffling the whole list and taking index 0 picks an image at random each time, independent
	 * of randomQuestionsNumbers, so images can repeat. The answer text is derived the same way as
	 * in loadImage.
	 */
	private void loadImageFromAll() {
		try {
			Collections.shuffle(allFilesFullNames);
			String path = allFilesFullNames.get(0);

			InputStream image = getAssets().open(path);
			Drawable d = Drawable.createFromStream(image, null);
			image.close();
			imgSubj.setImageDrawable(d);

			String correctAnswer = path;

			correctAnswer = correctAnswer
					.replace(XAR_HIL_PATH_PREFIX + "/", "")
					.replace(IQTISOD_PATH_PREFIX + "/", "")
					.replace(ILM_PATH_PREFIX + "/", "")
					.replace(KASBLAR_PATH_PREFIX + "/", "")
					.replace(XOJALIK_PATH_PREFIX + "/", "")
					.replace(TIBBIYOT_PATH_PREFIX + "/", "")
					.replace(TEXNIKA_PATH_PREFIX + "/", "")
					.replace(NAQLIYOT_PATH_PREFIX + "/", "")
					.replace(OZIQ_OVQAT_PATH_PREFIX + "/", "")
					.replace(TABIAT_VA_HAYVONOT_PATH_PREFIX + "/", "")
					.replace("_", " ").replace(".png", "");

			String firstChar = Character.toString(correctAnswer.charAt(0));
			firstChar = firstChar.toUpperCase(localeEn);

			correctAnswer = correctAnswer.substring(1, correctAnswer.length());
			correctAnswer = firstChar + correctAnswer;

			imgSubj.setTag(correctAnswer);
		} catch (IOException ex) {
		}
	}

	/**
	 * Returns null if listing the assets folder throws.
	 */
	private String[] getImageFileNamesFromAssets(String folderName) {
		String[] list = null;

		try {
			list = getAssets().list(folderName);

		} catch (IOException ex) {
		}

		return list;
	}

	/**
	 * Applies the same path-to-answer transform as loadImage, skipping any entry whose text still
	 * contains "android".
	 */
	private ArrayList<String> retrieveAnswersFromImageFileNames() {
		ArrayList<String> result = new ArrayList<String>();

		for (int i = 0; i < fileNamesWithFolderName.size(); i++) {
			String answerFromFileName = fileNamesWithFolderName.get(i)
					.replace(XAR_HIL_PATH_PREFIX + "/", "")
					.replace(IQTISOD_PATH_PREFIX + "/", "")
					.replace(ILM_PATH_PREFIX + "/", "")
					.replace(KASBLAR_PATH_PREFIX + "/", "")
					.replace(XOJALIK_PATH_PREFIX + "/", "")
					.replace(TIBBIYOT_PATH_PREFIX + "/", "")
					.replace(TEXNIKA_PATH_PREFIX + "/", "")
					.replace(NAQLIYOT_PATH_PREFIX + "/", "")
					.replace(OZIQ_OVQAT_PATH_PREFIX + "/", "")
					.replace(TABIAT_VA_HAYVONOT_PATH_PREFIX + "/", "")
					.replace("_", " ").replace(".png", "");

			if (!answerFromFileName.contains("android")) {
				String firstChar = Character.toString(answerFromFileName.charAt(0));
				firstChar = firstChar.toUpperCase(localeEn);

				answerFromFileName = answerFromFileName.substring(1,
						answerFromFileName.length());
				answerFromFileName = firstChar + answerFromFileName;

				result.add(answerFromFileName);
			}
		}

		return result;
	}

	/**
	 * Adds the indices 0 to n-1 for n answers, then shuffles the whole list, including any entries
	 * appended earlier.
	 */
	public void generateRandomQuestionsNumbers() {

		for (int i = 0; i < allAnswers.size(); i++)
			randomQuestionsNumbers.add(i);

		Collections.shuffle(randomQuestionsNumbers);
	}

	/**
	 * The image is loaded first so that the tag already holds the correct answer when the choices
	 * are built. allAnswers needs at least six entries, because indices 0 to 5 are read.
	 */
	private void getNext() {
		if (!pathToImages.equals(ALL_PATH_PREFIX))
			loadImage(pathToImages + "/" + getNextQuestion());
		else {
			loadImageFromAll();
		}

		Collections.shuffle(allAnswers);
		tvTheRightAnswer.setText("");
		imgResult.setVisibility(View.GONE);
		layoutRightAnswer.setVisibility(View.GONE);
		tvAnswer.setText("");

		if (answers.size() > 0)
			answers.clear();

		for (int k = 0; k < 5; k++)
			answers.add(allAnswers.get(k));

		String correctAnswer = getCorrectAnswer();

		// With five shuffled picks, if the correct answer is already among them, allAnswers[5]
		// becomes the sixth choice; otherwise the correct answer is added. Either way the grid
		// gets six entries.
		if (answers.contains(correctAnswer))
			answers.add(allAnswers.get(5));
		else
			answers.add(correctAnswer);

		Collections.shuffle(answers);

		gridView.setAdapter(new ImageAdapter(this));
		gridView.setVisibility(View.VISIBLE);
		tvTouchScreen.setVisibility(View.GONE);
	}

	/**
	 * Walks the shuffled indices in order. When currentQuestionIndex reaches the number of files,
	 * it appends a new permutation and restarts at 0; with 3 files, the fourth call restarts.
	 */
	private String getNextQuestion() {
		String question = "";

		if (currentQuestionIndex < fileNamesWithFolderName.size()) {
			currentQuestionIndexRandomized = randomQuestionsNumbers
					.get(currentQuestionIndex);

			question = fileNamesWithFolderName
					.get(currentQuestionIndexRandomized);
		} else {
			generateRandomQuestionsNumbers();
			currentQuestionIndex = 0;

			currentQuestionIndexRandomized = randomQuestionsNumbers
					.get(currentQuestionIndex);
			question = fileNamesWithFolderName
					.get(currentQuestionIndexRandomized);

		}

		currentQuestionIndex++;

		if (currentQuestionIndex != 0)
			CurrentQuestionIndex = currentQuestionIndex - 1;
		else
			CurrentQuestionIndex = 0;

		return question;
	}

	/**
	 * Builds a TextView for each answer, and keeps every view it returns so that getItem can find
	 * one by its tag.
	 */
	public class ImageAdapter extends BaseAdapter {
		public static final int ACTIVITY_CREATE = 10;

		Context context;
		ArrayList<TextView> textViews = new ArrayList<TextView>();

		public ImageAdapter(Context c) {
			context = c;
		}

		public int getCount() {
			return answers.size();
		}

		public View getView(int p, View convertView, ViewGroup parent) {
			TextView textView;

			// A recycled view keeps the styling set when it was first created.
			if (convertView == null) { // if it's not recycled, initialize some
										// attributes
                textView = new TextView(context);
                textView.setTextSize(20);
                textView.setGravity(Gravity.CENTER);
                textView.setPadding(16, 16, 16, 16);
                textView.setTextColor(Color.GRAY);
            } else {
                textView = (TextView) convertView;
            }

            String answer = answers.get(p);

            textView.setText(answer);
            // The tag is the index of the first equal string in answers, so duplicate texts share
            // the first one's index.
            textView.setTag(answers.indexOf(answer));

            textView.setId(p);
            // textViews grows on every getView call, including repeated calls for the same
            // position.
            textViews.add(textView);

            return textView;
        }

        /**
         * Returns the first stored view whose tag equals position; if none matches, it falls back
         * to the view stored at that list index.
         */
        @Override
        public Object getItem(int position) {
            TextView tv = null;

            for (int i = 0; i < textViews.size(); i++) {
                tv = textViews.get(i);

                if ((int) tv.getTag() == position)
                    return tv;
            }

            return textViews.get(position);
        }

        /**
         * Returns the tag of the view stored at that index in textViews, not the tag of the view
         * shown at that grid position.
         */
        @Override
        public long getItemId(int position) {
            TextView tv = textViews.get(position);

            return (int) tv.getTag();
        }
    }

}
