/*
 * Hosts a test screen whose buttons each start a background web-service call. A click passes an
 * action keyword to CallWS, which runs a new DoOperation task. Its doInBackground picks
 * createUser, validateUser, resetPassword or confirmEmail by that keyword, and onPostExecute
 * writes the returned message into tvQuestion on the UI thread. Each call encrypts fixed field
 * values with CryptoHandler, prefixes the encrypted password with four random digits, posts the
 * fields as JSON and maps the trimmed reply text to a user-facing message; validateUser also
 * stores a decrypted token in securityToken. Back must be pressed twice within 1.5 seconds to go
 * to the home screen.
 */
package uz.bilimdon.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {

	Button btnCreateUser, btnValidateUser, btnResetPwd, btnConfirmEmail, btnTest;
	TextView tvQuestion;
	HttpClient client = new DefaultHttpClient();
	String URL = "http://192.168.0.102/BilimdonOnline/Service.svc/json/2";
	JSONObject json;

	/**
	 * Reply codes for account creation are matched by substring in createUser; the surrounding
	 * dots keep codes apart, so a reply holding ".11." does not also contain ".1.".
	 */
	public static String CREATE_USER_ERROR_CODE_Successful = ".1.";
	public static String CREATE_USER_ERROR_CODE_UnknownError = ".2.";
	public static String CREATE_USER_ERROR_CODE_EmptyUserName = ".11.";
	public static String CREATE_USER_ERROR_CODE_EmptyEmail = ".12.";
	public static String CREATE_USER_ERROR_CODE_EmptyPassword = ".13.";
	public static String CREATE_USER_ERROR_CODE_DuplicateUserName = ".21.";
	public static String CREATE_USER_ERROR_CODE_DuplicateEmail = ".22.";

	/**
	 * Key passed to every CryptoHandler.encrypt and decrypt call in the four web-service methods;
	 * the test button uses its own local key instead.
	 */
	final String ENCRYPTION_KEY = "YOUR_ENCRYPTION_KEY";
	
	/**
	 * Holds the decrypted token from the last successful validateUser call; it starts empty and is
	 * written from the background thread of a DoOperation task.
	 */
	String securityToken = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		tvQuestion = (TextView) findViewById(R.id.tvQuestion);

		btnCreateUser = (Button) findViewById(R.id.btnCreateUser);
		btnValidateUser = (Button) findViewById(R.id.btnValidateUser);
		btnResetPwd = (Button) findViewById(R.id.btnResetPwd);
		btnConfirmEmail = (Button) findViewById(R.id.btnConfirmEmail);
		btnTest = (Button) findViewById(R.id.btnTest);

		// Each button passes a fixed action keyword that must match one checked in
		// DoOperation.doInBackground, otherwise the task returns an empty message.
		btnCreateUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallWS("create");
			}
		});

		btnValidateUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallWS("validate");
			}
		});

		btnResetPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallWS("resetpwd");
			}
		});

		btnConfirmEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallWS("confirmEmail");
			}
		});

		btnTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Encrypts and then decrypts a Latin-plus-Cyrillic string with a local key and
				// compares the two; nothing is shown either way and any exception is swallowed.
				String testKey = "testkey";
				String stringToDecrypt = "Jasur" + "Жасур";

				try {
					String encryptedText = CryptoHandler.encrypt(stringToDecrypt,
							testKey);

					String decryptedText = CryptoHandler.decrypt(
							encryptedText, testKey);

					if (TextUtils.equals(stringToDecrypt, decryptedText))
						return;

				} catch (Exception ex) {
				}
			}
		});

	}

	/**
	 * A fresh DoOperation is created per click because an AsyncTask instance can be executed only
	 * once; the action string becomes params[0] in doInBackground.
	 */
	public void CallWS(String action) {
		DoOperation job = new DoOperation();
		job.execute(action);
	}

	/**
	 * Builds the registration request, posts it and turns the reply into a message. Any failure
	 * inside the try, including network and JSON errors, is caught and replaced by the
	 * communicationError string resource; a reply that matches none of the codes is returned
	 * trimmed as it is.
	 */
	public String createUser() throws ClientProtocolException, IOException,
			JSONException {
		String result = "";
		try {
			String url = getResources().getString(R.string.wsAddress2Create);

			HttpPost post = new HttpPost(url);

			// Headers
			post.setHeader("Accept", "application/json");
			post.setHeader("Content-type", "application/json");

			JSONObject userValue = new JSONObject();
			JSONObject user = new JSONObject();

			// {user : {UserName : string, Gender : string, Email : string,
			// Password : string}}

			String userName = "Jasur";
			String cryptedUserName = CryptoHandler.encrypt(userName, ENCRYPTION_KEY);

			String password = "mypass";
			String cryptedPassword = CryptoHandler.encrypt(password, ENCRYPTION_KEY);

			Random r = new Random();

			// nextInt(9999) yields 0 to 9998 and %04d pads it to four digits, e.g. 42 becomes
			// "0042", so the encrypted password always carries a fresh four-character numeric
			// prefix.
			String salt = String.format("%04d", r.nextInt(9999));
			cryptedPassword = salt + cryptedPassword;

			String email = "jasur@mail.example";
			String cryptedEmail = CryptoHandler.encrypt(email, ENCRYPTION_KEY);

			userValue.put("UserName", cryptedUserName);
			userValue.put("Gender", "M");
			userValue.put("Email", cryptedEmail);
			userValue.put("Password", cryptedPassword);

			// The inner object is stored as its string form, not as a nested object, so the body
			// carries the inner JSON as an escaped string value.
			user.put("user", userValue.toString());

			StringEntity entity = new StringEntity(user.toString(), "UTF-8");

			entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/json"));
			entity.setContentType("application/json");
			post.setEntity(entity);

			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(post);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line = null;
			// Lines are rejoined with newlines and then trimmed, so trailing line breaks do not
			// affect the matching below.
			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}

			result = builder.toString();

			result = result.trim();

			// The first matching check wins; since no dotted code is a substring of another, the
			// order only matters if a reply contains several codes.
			if (result.contains(CREATE_USER_ERROR_CODE_Successful))
				return "Ro'yhatdan o'tish muvaffaqqiyatli bajarildi. Iltimos, elektron manzilingiznga yuborilgan mahsus kod yordamida, elktron manzilingizni tasdiqlang.";
			else if (result.contains(CREATE_USER_ERROR_CODE_UnknownError))
				return "Ro'yhatdan o'tish jarayonida kutilmagan hatolik ro'y berdi.";
			else if (result.contains(CREATE_USER_ERROR_CODE_DuplicateUserName))
				return userName
						+ " nomli foydalanuvchi tizimda ro'yhatdan o'tib bo'lgan. Iltimos, boshqa nom bilan ro'yhatdan o'ting.";
			else if (result.contains(CREATE_USER_ERROR_CODE_DuplicateEmail))
				return email
						+ " elektron manzili tizimda mavjud. Iltimos, boshqa elektron manzil bilan ro'yhatdan o'ting.";
			else if (result.contains(CREATE_USER_ERROR_CODE_EmptyUserName))
				return "Foydalanuvchi nomini kiriting.";
			else if (result.contains(CREATE_USER_ERROR_CODE_EmptyPassword))
				return "Kalit so'zni kiriting.";
			else if (result.contains(CREATE_USER_ERROR_CODE_EmptyEmail))
				return "Elektron manzilni kiritng.";

		} catch (Exception ex) {
			// Exceptions from resources, encryption, JSON or HTTP all land here, so DoOperation
			// receives the communicationError text rather than an exception.
			result = getResources().getString(R.string.communicationError);
		}

		return result;
	}

	/**
	 * Sends the encrypted user name and salted password for a login check; the reply text selects
	 * one of three outcomes below.
	 */
	public String validateUser() throws ClientProtocolException, IOException,
			JSONException {
		String result = "";
		try {
			String url = getResources().getString(R.string.wsAddress2Validate);

			HttpPost post = new HttpPost(url);

			// Headers
			post.setHeader("Accept", "application/json");
			post.setHeader("Content-type", "application/json");

			JSONObject userValue = new JSONObject();
			JSONObject user = new JSONObject();

			// {user : {UserName : string, Password : string}}

			String userName = "Jasur";
			String cryptedUserName = CryptoHandler.encrypt(userName, ENCRYPTION_KEY);

			String password = "mypass";
			String cryptedPassword = CryptoHandler.encrypt(password, ENCRYPTION_KEY);

			Random r = new Random();

			String salt = String.format("%04d", r.nextInt(9999));
			cryptedPassword = salt + cryptedPassword;

			userValue.put("UserName", cryptedUserName);
			userValue.put("Password", cryptedPassword);

			user.put("user", userValue.toString());

			StringEntity entity = new StringEntity(user.toString(), "UTF-8");
			entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/json"));
			entity.setContentType("application/json");
			post.setEntity(entity);

			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(post);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}

			result = builder.toString();

			result = result.trim();

			// A reply of exactly two quote characters is a JSON empty string and is reported as
			// wrong credentials.
			if (result.equals("\"\"")) {
				return "Foydalanuvchi nomi yoki kalit so'z noto'g'ri.";
			} else if (result.contains("email is not confirmed")) {
				return "Iltimos, elektron pochtangiznii tasdiqlang.";
			} else {
				// Any other reply is taken as a token: its first four characters are dropped and
				// the rest is decrypted into securityToken. If the reply is shorter than four
				// characters or decryption throws, the catch below returns the communicationError
				// text instead of the success message.
				securityToken = CryptoHandler.decrypt(result.substring(4), ENCRYPTION_KEY);

				return "Muvaffaqqiyat.";
			}

		} catch (Exception ex) {
			result = getResources().getString(R.string.communicationError);
		}

		return result;
	}

	/**
	 * Same request pattern as validateUser plus the encrypted email, posting a new password; here
	 * an empty JSON string reply means success, and any reply other than that or the
	 * unconfirmed-email text is reported as an unexpected error.
	 */
	public String resetPassword() throws ClientProtocolException, IOException,
			JSONException {
		String result = "";
		try {
			String url = getResources().getString(R.string.wsAddress2Reset);

			HttpPost post = new HttpPost(url);

			// Headers
			post.setHeader("Accept", "application/json");
			post.setHeader("Content-type", "application/json");

			JSONObject userValue = new JSONObject();
			JSONObject user = new JSONObject();

			// {user : {UserName : string, Email : string, Password : string}}

			String userName = "Jasur";
			String cryptedUserName = CryptoHandler.encrypt(userName, ENCRYPTION_KEY);

			String email = "jasur@mail.example";
			String cryptedEmail = CryptoHandler.encrypt(email, ENCRYPTION_KEY);

			String password = "mypass2";
			String cryptedPassword = CryptoHandler.encrypt(password, ENCRYPTION_KEY);

			Random r = new Random();

			String salt = String.format("%04d", r.nextInt(9999));
			cryptedPassword = salt + cryptedPassword;

			userValue.put("UserName", cryptedUserName);
			userValue.put("Email", cryptedEmail);
			userValue.put("Password", cryptedPassword);

			user.put("user", userValue.toString());

			StringEntity entity = new StringEntity(user.toString(), "UTF-8");

			entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/json"));
			entity.setContentType("application/json");
			post.setEntity(entity);

			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(post);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}

			result = builder.toString();

			result = result.trim();

			if (result.equals("\"\"")) {
				return "Kalit so'z muvaffaqqiyatli almashtirildi.";
			} else if (result.contains("email is not confirmed")) {
				return "Iltimos, avval elektron manzilingizni tasdiqlang.";
			} else {
				return "Kalit so'zni o'zgartirishda kutilmagan hatolik ro'y berdi.";
			}

		} catch (Exception ex) {
			result = getResources().getString(R.string.communicationError);
		}

		return result;
	}

	/**
	 * Posts the encrypted email with the salted code in the Password field; the "token is invalid"
	 * branch shows the server treats that value as the confirmation token, and an empty JSON
	 * string reply means success.
	 */
	public String confirmEmail() throws ClientProtocolException, IOException,
			JSONException {
		String result = "";
		try {
			String url = getResources().getString(R.string.wsAddress2Confirm);

			HttpPost post = new HttpPost(url);

			// Headers
			post.setHeader("Accept", "application/json");
			post.setHeader("Content-type", "application/json");

			JSONObject userValue = new JSONObject();
			JSONObject user = new JSONObject();

			// {user : {Email : string, Password : string}}

			String email = "jasur@mail.example";
			String cryptedEmail = CryptoHandler.encrypt(email, ENCRYPTION_KEY);

			String password = "FUBwN";
			String cryptedPassword = CryptoHandler.encrypt(password, ENCRYPTION_KEY);

			Random r = new Random();

			String salt = String.format("%04d", r.nextInt(9999));
			cryptedPassword = salt + cryptedPassword;

			userValue.put("Email", cryptedEmail);
			userValue.put("Password", cryptedPassword);

			user.put("user", userValue.toString());

			StringEntity entity = new StringEntity(user.toString(), "UTF-8");

			entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/json"));
			entity.setContentType("application/json");
			post.setEntity(entity);

			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(post);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}

			result = builder.toString();

			result = result.trim();

			if (result.equals("\"\"")) {
				return "Elektron manzil muvaffaqqiyatli almashtirildi.";
			} else if (result.contains("email is not confirmed")) {
				return "Iltimos, avval elektron manzilingizni tasdiqlang.";
			} else if (result.contains("token is invalid")) {
				return "Tasdiq kodi noto'g'ri. Iltimos, elektron manzilingizga yuborilgan tasdiq kodini ishlating.";
			} else {
				return "Elektron manzilni tasdiqlashda kutilmagan hatolik ro'y berdi.";
			}

		} catch (Exception ex) {
			result = getResources().getString(R.string.communicationError);
		}

		return result;
	}

	/**
	 * Returns true without inflating anything, so this activity adds no items to the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Set by the first Back press and cleared by a delayed Runnable 1500 ms later; a second press
	 * while it is true leaves for the home screen.
	 */
	boolean doubleBackToExitPressedOnce;

	@Override
	public void onBackPressed() {
		if (doubleBackToExitPressedOnce) {
			// Launches the home screen instead of finishing the activity, so the activity is moved
			// to the background rather than destroyed by this press.
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
		} else {
			this.doubleBackToExitPressedOnce = true;
			Toast.makeText(
					this,
					"Dasturdan chiqish uchun Ortga tugmasini yana bir bor bosing.",
					Toast.LENGTH_SHORT).show();

			// The Handler is created on the UI thread, so the reset runs there 1.5 seconds later;
			// presses 1.0 s apart exit, while presses 2.0 s apart only show the toast again.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 1500);
		}
	}

	/**
	 * Runs the chosen web-service method off the UI thread and hands its message to onPostExecute,
	 * which is the only place that touches the TextView.
	 */
	private class DoOperation extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String[] params) {
			String result = "";
			try {
				// An action matching none of the keywords leaves result empty, which clears the
				// TextView.
				if (params[0] == "create") {
					result = createUser();
				} else if (params[0] == "validate") {
					result = validateUser();
				} else if (params[0] == "resetpwd") {
					result = resetPassword();
				} else if (params[0] == "confirmEmail") {
					result = confirmEmail();
				}
			} catch (Exception e) {
				// Exceptions not already handled inside the called method become the result text
				// through their message, which may be null.
				result = e.getMessage();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			tvQuestion.setText(result);
		}
	}

}
