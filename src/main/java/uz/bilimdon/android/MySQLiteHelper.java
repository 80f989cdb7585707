package uz.bilimdon.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MySQLiteHelper extends SQLiteOpenHelper {

	// Database Version
	private static final int DATABASE_VERSION = 1;
	// Database Name
	private static final String DATABASE_NAME = "bilimdon_db.db";

	// Biz_Quiz_Subject table name
	private static final String TABLE_SUBJECT = "Biz_Quiz_Subject";

	// Biz_Quiz_Info table name
	private static final String TABLE_QUIZ_INFO = "Biz_Quiz_Info";

	// Biz_Quiz_Level table name
	private static final String TABLE_QUIZ_LEVEL = "Biz_Quiz_Level";

	// Biz_Quiz_Type table name
	private static final String TABLE_QUIZ_TYPE = "Biz_Quiz_Type";

	// Lug'at so'zlari
	private static final String TABLE_DICTIONARY = "tDictionary";

	// Books Table Columns names
	private static final String BOOK_KEY_ID = "Id";
	private static final String BOOK_KEY_NAME = "Name";

	private static final String[] BOOK_COLUMNS = { BOOK_KEY_ID, BOOK_KEY_NAME };

	// SQLite path and database name
	@SuppressLint("SdCardPath")
	private static String DB_PATH = "/data/data/uz.bilimdonikomil.android/databases/";

	private static String DB_NAME = "bilimdon_db.db";

	private SQLiteDatabase myDataBase;

	private final Context myContext;

	/**
	 * Constructor Takes and keeps a reference of the passed context in order to
	 * access to the application assets and resources.
	 * 
	 * @param context
	 */
	public MySQLiteHelper(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
		this.myContext = context;
		DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
	}

	/**
	 * Creates a empty database on the system and rewrites it with your own
	 * database.
	 * */
	public void createDataBase() throws IOException {

		boolean dbExist = checkDataBase();

		if (dbExist) {
			// do nothing - database already exist
		} else {

			// By calling this method and empty database will be created into
			// the default system path
			// of your application so we are gonna be able to overwrite that
			// database with our database.
			this.getReadableDatabase();

			try {

				close();

				copyDataBase();

			} catch (IOException e) {

				throw new Error("Error copying database");

			}
		}

	}

	/**
	 * Creates a empty database on the system and rewrites it with your own
	 * database.
	 * */
	public void createDataBaseWithReplace() throws IOException {

		// By calling this method and empty database will be created into
		// the default system path
		// of your application so we are gonna be able to overwrite that
		// database with our database.
		this.getReadableDatabase();

		try {

			close();

			copyDataBase();

		} catch (IOException e) {

			throw new Error("Error copying database");

		}
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {

		SQLiteDatabase checkDB = null;

		String myPath = DB_PATH + DB_NAME;

		try {
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY
							| SQLiteDatabase.NO_LOCALIZED_COLLATORS);

		} catch (SQLiteException e) {
			try {
				checkDB = SQLiteDatabase.openDatabase(myPath, null,
						SQLiteDatabase.OPEN_READWRITE);
			} catch (SQLiteException ignored) {
				// database doesn't exist yet
			}
		}

		if (checkDB != null) {
			checkDB.close();
		}

		return checkDB != null;
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transfering bytestream.
	 * */
	private void copyDataBase() throws IOException {

		// Open your local db as the input stream
		InputStream myInput = myContext.getAssets().open(DB_NAME);

		// Path to the just created empty db
		String outFileName = DB_PATH + DB_NAME;

		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

	}

	public void openDataBase() throws SQLException {

		// Open the database
		String myPath = DB_PATH + DB_NAME;

		try {
			myDataBase = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READWRITE
							| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (SQLiteException e) {
			myDataBase = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READWRITE);
		}
	}

	@Override
	public synchronized void close() {

		if (myDataBase != null)
			myDataBase.close();
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public ArrayList<String> getAllSubjects() {
		ArrayList<String> subjectsList = new ArrayList<String>();

		String selectQuery = "SELECT Subject FROM Biz_Quiz_Subject WHERE STATUS=1 ORDER BY QuizSubjectID";
		try {
			Cursor cursor;
			cursor = myDataBase.rawQuery(selectQuery, null);
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					String subject = cursor.getString(0);

					// Adding subject to list
					subjectsList.add(subject);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (SQLException sqle) {
			Log.e("getSubjects", "exception", sqle);
		}

		// return subject list
		return subjectsList;
	}

	public ArrayList<Quiz> getAllQuizs() {
		ArrayList<Quiz> quizList = new ArrayList<Quiz>();
		String selectQuery = "SELECT qz.Question, qz.AnswersAll, qz.AnswersRight, qz.MaxScore, "
				+ "qz.QuizTypeID, qz.LevelID, qz.QuizSubjectID, qt.QuizType, qlvl.Level "
				+ "FROM Biz_Quiz_Info AS qz "
				+ "LEFT JOIN Biz_Quiz_Type AS qt ON qz.QuizTypeID=qt.QuizTypeID "
				+ "LEFT JOIN Biz_Quiz_Level AS qlvl ON qz.LevelID=qlvl.LevelID "
				+ "WHERE qz.Status=1 AND qz.LangID=1 AND qt.Status=1 "
				+ "ORDER BY qz.QuizInfoID";

		try {
			Cursor cursor;
			cursor = myDataBase.rawQuery(selectQuery, null);

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					Quiz quiz = new Quiz();
					quiz.Question = cursor.getString(0);
					quiz.AnswersAll = cursor.getString(1);
					quiz.AnswersRight = cursor.getString(2);
					quiz.MaxScore = cursor.getLong(3);
					quiz.QuizTypeID = cursor.getLong(4);
					quiz.LevelID = cursor.getLong(5);
					quiz.SubjectID = cursor.getLong(6);
					quiz.QuizTypeStr = cursor.getString(7);
					quiz.LevelStr = cursor.getString(8);

					// Adding quiz to list
					quizList.add(quiz);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (SQLException sqle) {
			Log.e("getAllQuizs", "exception", sqle);
		}

		// return quiz list
		return quizList;

	}

	public ArrayList<Dic> getAllWords(String lang) {

		ArrayList<Dic> dicList = new ArrayList<Dic>();

		// Select All Query
		String selectQuery = "SELECT WordUzb, WordRus, WordEnglish, WordArab FROM " + TABLE_DICTIONARY + " ORDER BY SortIdx";

		try {
			// get reference to readable DB
			Cursor cursor;

			SQLiteDatabase db = this.getReadableDatabase();
			cursor = db.rawQuery(selectQuery, null);

			// build dictionary entries
			if (cursor.moveToFirst()) {
				do {
					Dic dic = new Dic();
					dic.WordUzb = cursor.getString(0);
					dic.WordRus = cursor.getString(1);
					dic.WordEng = cursor.getString(2);
					dic.WordArab = cursor.getString(3);

					// Adding word to list
					dicList.add(dic);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (SQLException sqle) {
			Log.e("getAllWords", "exception", sqle);
		}

		// return word list
		return dicList;
	}

}
