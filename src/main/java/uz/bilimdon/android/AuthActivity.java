/*
 * Runs the app's sign-up, sign-in and e-mail confirmation screen, and hands the user on to the
 * game setup screen. onCreate reads the cached user name, token and device ID from the private
 * preferences file, builds the device ID, wires the views and fills the flag spinner from assets.
 * It then shows either the sign-up form or a locked sign-in view. Each server call goes through
 * callWS, which runs DoOperation off the UI thread; DoOperation calls createUser, validateUser or
 * confirmEmail, and its onPostExecute decides on the UI thread what to show next. The userName,
 * token, deviceUniqueID, email, gender, country, emailConfirmationCode and callToValidateUser
 * fields are shared between the UI thread and that background work. A successful validation or
 * confirmation starts BackgroundTask, which publishes the token and user name in
 * SecureSharedPreferences statics and opens ConfigGameActivity.
 */
package uz.bilimdon.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the country spinner's selection listener, though both listener callbacks are empty;
 * the chosen country is read straight from the spinner in callWS.
 */
public class AuthActivity extends ActionBarActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Name of the private SharedPreferences file that holds the user name, token and device ID
     * between launches.
     */
    static final String AUTH_STATIC_DATA = "staticData1";

    /**
     * Markers matched with contains() against raw server replies. The dots around each number keep
     * the codes apart: ".11." does not contain ".1.", and ".21." does not contain ".2.", so
     * checking ".1." first cannot swallow the longer codes.
     */
    public static String CREATE_USER_ERROR_CODE_Successful = ".1.";
    public static String CREATE_USER_ERROR_CODE_UnknownError = ".2.";
    public static String CREATE_USER_ERROR_CODE_EmptyUserName = ".11.";
    public static String CREATE_USER_ERROR_CODE_EmptyEmail = ".12.";
    public static String CREATE_USER_ERROR_CODE_EmptyPassword = ".13.";
    public static String CREATE_USER_ERROR_CODE_DuplicateUserName = ".21.";
    public static String CREATE_USER_ERROR_CODE_DuplicateEmail = ".22.";

    ImageView imgFlag;
    RadioGroup rbAuthAction = null;
    TextView tvGender = null;
    TextView tvCountry = null;
    TextView tvWelcome = null;
    EditText txtUserName = null;
    EditText txtEmail = null;
    RadioGroup rbGender = null;
    Spinner spCountry = null;
    TextView tvErrorMessage = null;
    Button btnOk = null;
    Button btnRetry = null;
    Button btnOffline = null;
    RadioButton rbMale = null;
    RadioButton rbFemale = null;
    RelativeLayout frmMain = null;
    RelativeLayout rlUserName = null;
    RelativeLayout rlEmail = null;
    HttpClient client = new DefaultHttpClient();
    /**
     * Holds the five-character code typed into the confirmation dialog. DoOperation reads it on
     * the background thread when it calls confirmEmail.
     */
    public String emailConfirmationCode = "";

    public final String BAYROQLAR_PATH_PREFIX = "bayroqlar";
    public final String EXT_PNG = ".png";
    private final String TOKEN_FIELD = "token";
    private final String DEVICE_UNIQUE_ID_FIELD = "uniqueid";
    private final String USER_NAME_FIELD = "username";
    private final String PWD_FIELD = "password";
    /**
     * Flag asset names with ".png" stripped. The spinner array is copied from this list, and
     * CountriesAdapter indexes this list directly, so the list must not change after
     * loadCountriesSpinner.
     */
    private ArrayList<String> flagsFileNames = new ArrayList<String>();
    private SharedPreferences prefsAuth = null;
    /**
     * Set in DoOperation.doInBackground and read in onPostExecute, so onPostExecute knows whether
     * the result came from validateUser.
     */
    private boolean callToValidateUser = false;
    /**
     * Quizzes restored from default preferences; a non-empty list is what makes the offline button
     * appear after a failed validation.
     */
    List<Quiz> quizList = new ArrayList<Quiz>();
    private SharedPreferences prefs = null;
    public static final String QUIZS = "quizs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: cached values must be loaded before loadNeededControls and the token
        // check, views must be bound before anything touches them, and flag names must be
        // collected and filtered before the spinner adapter is built.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        prefsAuth = getSharedPreferences(AUTH_STATIC_DATA, Context.MODE_PRIVATE);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // A missing key leaves the field null rather than "", so the null checks below mean
        // "nothing stored".
        loadTokenAndDeviceUniqueIDFromCache();
        // Runs after the cache load, so the freshly computed ID replaces any cached
        // deviceUniqueID.
        getDeviceUniqueID();
        initializeControls();
        loadSavedQuizs();
        loadNeededControls();
        populateAllFlagImageFileNamesFromAssets();
        // Keeps only the names that removeSystemImageFiles returned.
        flagsFileNames.retainAll(removeSystemImageFiles());
        loadCountriesSpinner();

        // Both values cached means a returning user: the form is locked to the stored name and the
        // session is checked with the server straight away.
        if (token != null && userName != null) {
            setLoadedValues();
            hideControls();

            callWS("validate");
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sign-up requires a user name and a well-formed e-mail before any request is
                // sent.
                if (ValidateFields(true)) {
                    tvErrorMessage.setText("");
                    callWS("create");
                }
            }
        });

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvErrorMessage.setText("");
                callWS("validate");
            }
        });

        btnOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static flag tells the rest of the app to play from local data.
                // BackgroundTask then opens the game setup screen without contacting the server.
                SecureSharedPreferences.IsPlayingInOffline = true;
                BackgroundTask task = new BackgroundTask(AuthActivity.this);
                task.execute();
            }
        });
    }

    /**
     * Rebuilds quizList from a string set in which each entry is one Quiz as JSON. A parse failure
     * ends the loop silently and keeps the quizzes read so far. HashSet gives no order, so the
     * list order is not fixed.
     */
    public void loadSavedQuizs() {
        try {
            quizList.clear();
            Gson gson = new Gson();
            // Falls back to an empty set when the key is absent, so the loop simply does nothing.
            Set<String> quizsHashSet = prefs.getStringSet(QUIZS, new HashSet<String>());

            if (quizsHashSet != null) {
                Iterator<String> iterator = quizsHashSet.iterator();
                while (iterator.hasNext()) {
                    Quiz quiz = gson.fromJson(iterator.next(), Quiz.class);
                    quizList.add(quiz);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shown after a failed validation, so a user who cannot reach the server can still play saved
     * quizzes.
     */
    private void checkPlayOfflineButton() {
        if (quizList != null && quizList.size() > 0) {
            btnOffline.setVisibility(View.VISIBLE);
        } else {
            btnOffline.setVisibility(View.GONE);
        }
    }

    private void setLoadedValues() {
        txtUserName.setText(userName);
        tvWelcome.setText(R.string.signIn);
    }

    /**
     * The spinner starts on the entry equal to the defaultCountryName string.
     * ArrayAdapter.getPosition returns -1 when that name is not among the flag names.
     */
    private void loadCountriesSpinner() {
        spCountry.setOnItemSelectedListener(this);
        String[] fileNamesArr = flagsFileNames.toArray(new String[flagsFileNames.size()]);
        CountriesAdapter adapter = new CountriesAdapter(this, R.layout.spinner, fileNamesArr);
        spCountry.setAdapter(adapter);
        String defaultCountry = getResources().getString(R.string.defaultCountryName);
        int spinnerPosition = adapter.getPosition(defaultCountry);
        spCountry.setSelection(spinnerPosition);
    }

    private void initializeControls() {
        rbAuthAction = (RadioGroup) findViewById(R.id.rbAuthAction);
        tvGender = (TextView) findViewById(R.id.tvGender);
        tvCountry = (TextView) findViewById(R.id.tvCountry);
        txtUserName = (EditText) findViewById(R.id.txtUserName);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        rbGender = (RadioGroup) findViewById(R.id.rbGender);
        spCountry = (Spinner) findViewById(R.id.spCountry);
        tvWelcome = (TextView) findViewById(R.id.tvWelcome);
        tvErrorMessage = (TextView) findViewById(R.id.tvErrorMessage);
        btnOk = (Button) findViewById(R.id.btnOk);
        btnRetry = (Button) findViewById(R.id.btnRetry);
        btnOffline = (Button) findViewById(R.id.btnOffline);
        rbMale = (RadioButton) findViewById(R.id.rbMale);
        rbFemale = (RadioButton) findViewById(R.id.rbFemale);
        rlUserName = (RelativeLayout) findViewById(R.id.rlUserName);
        rlEmail = (RelativeLayout) findViewById(R.id.rlEmail);
        frmMain = (RelativeLayout) findViewById(R.id.frmMain);
    }

    /**
     * Chooses the screen layout from the cached state: no token and no name means a new user (full
     * form), a name without a token means sign-up finished but e-mail is unconfirmed (locked form
     * plus code dialog), and a token means a returning user.
     */
    private void loadNeededControls() {
        if (token == null) {
            if (userName == null) {
                //signup
                ShowControls(true);
            } else {
                //login
                ShowControls(false);
            }
        } else {
            ShowControls(true);
        }
    }

    /**
     * Exceptions are swallowed, so a broken preferences file leaves the fields at their ""
     * defaults.
     */
    private void loadTokenAndDeviceUniqueIDFromCache() {

        try {
            userName = prefsAuth.getString(USER_NAME_FIELD, null);
            token = prefsAuth.getString(TOKEN_FIELD, null);
            deviceUniqueID = prefsAuth.getString(DEVICE_UNIQUE_ID_FIELD, null);

        } catch (Exception e) {
        }
    }

    /**
     * Defaults of "" are overwritten by loadTokenAndDeviceUniqueIDFromCache, which may set them to
     * null. The Java instance initializers run before onCreate even though these declarations sit
     * below it.
     */
    String token = "", deviceUniqueID = "", userName = "";
    String gender = "M", country = "", email = "";

    /**
     * With doFullValidation false only the user name is checked. Both an empty e-mail and a
     * malformed e-mail show the same emptyEmail message. The first failing field gets focus and
     * the method stops there.
     */
    public boolean ValidateFields(boolean doFullValidation) {
        if (TextUtils.isEmpty(txtUserName.getText())) {
            ShowErrorMessage(getResources().getString(R.string.emptyUserName));
            txtUserName.requestFocus();
            return false;
        } else if (doFullValidation) {
            if (TextUtils.isEmpty(txtEmail.getText())) {
                ShowErrorMessage(getResources().getString(R.string.emptyEmail));
                txtEmail.requestFocus();
                return false;
            }
            if (isValidEmail(txtEmail.getText()) == false) {
                ShowErrorMessage(getResources().getString(R.string.emptyEmail));
                txtEmail.requestFocus();
                return false;
            }
        }

        return true;
    }

    /**
     * Lists the "bayroqlar" asset folder and strips every ".png" occurrence, so "uzbekistan.png"
     * becomes "uzbekistan". Files with other extensions keep their names as they are. An
     * IOException leaves the list empty.
     */
    public void populateAllFlagImageFileNamesFromAssets() {
        String[] assetNames;
        try {
            assetNames = getAssets().list(BAYROQLAR_PATH_PREFIX);
            for (int i = 0; i < assetNames.length; i++) {
                String fileName = assetNames[i].replace(EXT_PNG, "");
                flagsFileNames.add(fileName);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Builds the list that onCreate passes to retainAll.
     */
    private List<String> removeSystemImageFiles() {
        List<String> result = new ArrayList<String>();

        for (int j = 0; j < flagsFileNames.size(); j++) {
            String fileName = flagsFileNames.get(j);
            // A name is dropped only when it contains both ".jpg" and "android"; any name lacking
            // either one is kept.
            if (!fileName.contains(".jpg") || !fileName.contains("android"))
                result.add(fileName);
        }

        return result;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_about_app, menu);
        getMenuInflater().inflate(R.menu.menu_log_out, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        if (id == R.id.menu_about_app) {
            showAboutActivity();
        } else if (id == R.id.menu_log_out) {
            // Log-out wipes the cached credentials and sends the user to the home screen. The
            // activity itself is not finished here, and the item still falls through to super.
            clearToken();
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(homeIntent);
        }

        return super.onOptionsItemSelected(item);
    }

    public void showAboutActivity() {
        Intent aboutGameActivityIntent = new Intent(this, AboutActivity.class);
        startActivityForResult(aboutGameActivityIntent, 1);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Safe to call from DoOperation's background thread because the text update is posted with
     * runOnUiThread.
     */
    public void ShowErrorMessage(final String message) {

        class OneShotTask implements Runnable {
            String message;

            OneShotTask(String message) {
                this.message = message;
            }

            public void run() {
                tvErrorMessage.setText(message);
            }
        }

        // Wraps the message in a small Runnable so the UI thread sets it later.
        runOnUiThread(new OneShotTask(message));
    }

    /**
     * true shows and enables the full sign-up form. false locks the form to the stored name and
     * opens the code dialog. Both paths then hide Retry and clear the error text and backgrounds.
     */
    public void ShowControls(boolean showSignUpControls) {
        tvErrorMessage.setText("");

        if (showSignUpControls) {
            tvGender.setVisibility(View.VISIBLE);
            tvCountry.setVisibility(View.VISIBLE);
            txtEmail.setVisibility(View.VISIBLE);
            rbGender.setVisibility(View.VISIBLE);
            spCountry.setVisibility(View.VISIBLE);
            btnOk.setVisibility(View.VISIBLE);
            rbMale.setVisibility(View.VISIBLE);
            rbFemale.setVisibility(View.VISIBLE);

            tvGender.setEnabled(true);
            tvCountry.setEnabled(true);
            txtEmail.setEnabled(true);
            rbGender.setEnabled(true);
            spCountry.setEnabled(true);
        } else {
            // after login
            setLoadedValues();

            hideControls();

            ShowEmailConfirmationDialog();
        }


        // Resets what an earlier failed validation may have shown.
        btnRetry.setVisibility(View.GONE);
        rlUserName.setBackgroundColor(0);
        rlEmail.setBackgroundColor(0);
        tvErrorMessage.setBackgroundColor(0);
        tvErrorMessage.setText("");
    }

    /**
     * Leaves the user name visible but read-only. Hides the e-mail, gender, country and OK
     * controls, so the screen only shows who is signing in.
     */
    private void hideControls() {
        txtUserName.setEnabled(false);

        txtEmail.setVisibility(View.GONE);
        tvGender.setVisibility(View.GONE);
        tvCountry.setVisibility(View.GONE);
        spCountry.setVisibility(View.GONE);
        rbMale.setVisibility(View.GONE);
        rbFemale.setVisibility(View.GONE);
        spCountry.setVisibility(View.GONE);

        btnOk.setVisibility(View.GONE);
    }

    /**
     * Only "create" reads the form, and it does so on the UI thread before the task starts,
     * because the background thread must not read views. A male radio button left unchecked,
     * including when neither is checked, gives "F".
     */
    public void callWS(String methodName) {
        if (methodName.contains("create")) {
            userName = txtUserName.getText().toString().trim();
            if (rbMale.isChecked()) {
                gender = "M";
            } else {
                gender = "F";
            }
            country = spCountry.getSelectedItem().toString().trim();
            email = txtEmail.getText().toString();
        }

        // The name is passed through to DoOperation, which picks the matching server call.
        new DoOperation(this).execute(methodName);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The error label still holding the createUserSuccessful text means sign-up finished but the
     * e-mail is unconfirmed. Coming back to the screen therefore reopens the code dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();

        String errorMessage = tvErrorMessage.getText().toString();

        if (errorMessage != null && errorMessage.contains(getResources().getString(R.string.createUserSuccessful))) {
            setLoadedValues();

            hideControls();

            ShowEmailConfirmationDialog();
        }
    }

    /**
     * Runs on DoOperation's background thread. It posts the encrypted user name, token and device
     * ID and returns a display string: a reply of "" (two quote characters) maps to
     * verifyUserSuccessful, any other reply body is returned as it is, and any exception maps to
     * communicationError. onPostExecute then looks for "invalid user" and for the success text.
     */
    public String validateUser() {
        String result;

        try {
            HttpPost request = new HttpPost(getResources().getString(R.string.wsAddress2Validate));

            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            JSONObject userValue = new JSONObject();
            JSONObject user = new JSONObject();

            // Each value goes through CryptoHandler.encrypt with the same key string as the other
            // requests.
            String cryptedUserName = CryptoHandler.encrypt(userName, "CRYPTO_KEY_PLACEHOLDER");
            String cryptedToken = CryptoHandler.encrypt(token, "CRYPTO_KEY_PLACEHOLDER");
            String cryptedDeviceUniqueID = CryptoHandler.encrypt(deviceUniqueID, "CRYPTO_KEY_PLACEHOLDER");

            // four-digit random prefix for the encrypted values
            Random random = new Random();
            // nextInt(9999) yields 0 to 9998, and %04d pads it, so 42 becomes "0042". Token and
            // device ID share the same prefix, and the user name gets none.
            String salt = String.format("%04d", random.nextInt(9999));
            cryptedToken = salt + cryptedToken;
            cryptedDeviceUniqueID = salt + cryptedDeviceUniqueID;

            userValue.put("UserName", cryptedUserName);
            userValue.put("Password", cryptedToken);
            userValue.put("DeviceUniqueID", cryptedDeviceUniqueID);

            // The inner object is stored as a string, so the body looks like
            // {"user":"{\"UserName\":...}"} rather than a nested JSON object.
            user.put("user", userValue.toString());

            StringEntity entity = new StringEntity(user.toString(), "UTF-8");
            entity.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
            entity.setContentType("application/json");
            request.setEntity(entity);
            HttpParams httpParameters = new BasicHttpParams();
            // 10000 ms to connect and 15000 ms to wait for data; a timeout throws and ends up as
            // communicationError.
            int timeoutConnection = 10 * 1000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 15 * 1000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpResponse response = httpClient.execute(request);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

            StringBuilder builder = new StringBuilder();
            // Joins all lines with "\n". The trim below removes the trailing newline, so a
            // one-line reply compares exactly.
            for (String line = null; (line = reader.readLine()) != null; ) {
                builder.append(line).append("\n");
            }
            result = builder.toString().trim();

            if (result.equals("\"\""))
                result = getResources().getString(R.string.verifyUserSuccessful);

        } catch (Exception e) {
            result = getResources().getString(R.string.communicationError);
        }

        return result;
    }

    /**
     * Builds a stable ID from the telephony device ID, SIM serial and ANDROID_ID. String
     * concatenation with "" turns a null value into "null" instead of failing.
     */
    public void getDeviceUniqueID() {
        TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // The ANDROID_ID hash fills the high 64 bits. The device-ID hash, shifted 32 bits left, is
        // OR-ed with the SIM serial hash to form the low 64 bits.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        deviceUniqueID = deviceUuid.toString();
    }

    /**
     * Uses Android's built-in e-mail pattern. It must match the whole text, so surrounding spaces
     * make it fail.
     */
    public boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Runs on the background thread. It posts the form values and maps each server code to a
     * message string; an unrecognised reply is returned unchanged, and any exception becomes
     * communicationError.
     */
    public String createUser() {
        String result;

        try {

            HttpPost request = new HttpPost(getResources().getString(R.string.wsAddress2Create));

            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");

            JSONObject userValue = new JSONObject();
            JSONObject user = new JSONObject();

            // The device ID is sent as the Password field and carries the four-digit prefix; the
            // user name and e-mail are encrypted without one.
            String cryptedUserName = CryptoHandler.encrypt(userName, "CRYPTO_KEY_PLACEHOLDER");
            String cryptedDeviceUniqueID = CryptoHandler.encrypt(deviceUniqueID, "CRYPTO_KEY_PLACEHOLDER");
            Random random = new Random();
            String salt = String.format("%04d", random.nextInt(9999));
            cryptedDeviceUniqueID = salt + cryptedDeviceUniqueID;
            String cryptedEmail = CryptoHandler.encrypt(email, "CRYPTO_KEY_PLACEHOLDER");

            userValue.put("UserName", cryptedUserName);
            // Gender and Country are left out of the JSON when empty rather than sent blank.
            if (!TextUtils.isEmpty(gender))
                userValue.put("Gender", gender);
            userValue.put("Email", cryptedEmail);
            userValue.put("Password", cryptedDeviceUniqueID);
            if (!TextUtils.isEmpty(country))
                userValue.put("Country", country);

            user.put("user", userValue.toString());

            StringEntity entity = new StringEntity(user.toString(), "UTF-8");
            entity.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
            entity.setContentType("application/json");
            request.setEntity(entity);
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 10 * 1000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 15 * 1000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpResponse response = httpClient.execute(request);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

            StringBuilder builder = new StringBuilder();
            for (String line = null; (line = reader.readLine()) != null; ) {
                builder.append(line).append("\n");
            }
            result = builder.toString().trim();
            // Codes are tested in this order and the first match wins, for example a reply
            // containing ".22." becomes the typed e-mail followed by the duplicate-e-mail text.
            if (result.contains(CREATE_USER_ERROR_CODE_Successful)) {
                result = getResources().getString(R.string.createUserSuccessful);
                // This runs off the UI thread, so the view changes and the code dialog are posted
                // to the main looper. The returned text is shown later by onPostExecute and is
                // also what onResume looks for.
                Handler mainHandler = new Handler(this.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        setLoadedValues();
                        hideControls();
                        ShowEmailConfirmationDialog();
                    }
                };
                mainHandler.post(myRunnable);
            } else if (result.contains(CREATE_USER_ERROR_CODE_UnknownError))
                result = getResources().getString(R.string.createUserUnknownError);
            else if (result.contains(CREATE_USER_ERROR_CODE_DuplicateUserName))
                result = userName + " " + getResources().getString(R.string.createUserDuplicateUserName);
            else if (result.contains(CREATE_USER_ERROR_CODE_DuplicateEmail))
                result = email + " " + getResources().getString(R.string.createUserDuplicateEmail);
            else if (result.contains(CREATE_USER_ERROR_CODE_EmptyUserName))
                result = getResources().getString(R.string.createUserKeyInUserName);
            else if (result.contains(CREATE_USER_ERROR_CODE_EmptyPassword))
                result = getResources().getString(R.string.createUserKeyInPassword);
            else if (result.contains(CREATE_USER_ERROR_CODE_EmptyEmail))
                result = getResources().getString(R.string.createUserKeyInEmail);

        } catch (Exception e) {
            result = getResources().getString(R.string.communicationError);
        }
        return result;
    }

    /**
     * Same request shape with a prefixed password. A reply of "" maps to success, "email is not
     * confirmed" asks for confirmation first, and anything else maps to a generic reset error.
     * Exceptions are caught inside, so communicationError comes back instead of a throw.
     */
    public String resetPassword(String userName, String email, String password) throws ClientProtocolException, IOException, JSONException {
        String result;

        try {

            HttpPost request = new HttpPost(getResources().getString(R.string.wsAddress2Reset));

            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");

            JSONObject userValue = new JSONObject();
            JSONObject user = new JSONObject();

            String cryptedUserName = CryptoHandler.encrypt(userName, "CRYPTO_KEY_PLACEHOLDER");
            String cryptedEmail = CryptoHandler.encrypt(email, "CRYPTO_KEY_PLACEHOLDER");
            String cryptedPassword = CryptoHandler.encrypt(password, "CRYPTO_KEY_PLACEHOLDER");
            Random random = new Random();
            String salt = String.format("%04d", random.nextInt(9999));
            cryptedPassword = salt + cryptedPassword;

            userValue.put("UserName", cryptedUserName);
            userValue.put("Email", cryptedEmail);
            userValue.put("Password", cryptedPassword);

            user.put("user", userValue.toString());

            StringEntity entity = new StringEntity(user.toString(), "UTF-8");
            entity.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
            entity.setContentType("application/json");
            request.setEntity(entity);

            // This client is built without the timeout parameters the other requests use.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(request);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

            StringBuilder builder = new StringBuilder();
            for (String line = null; (line = reader.readLine()) != null; ) {
                builder.append(line).append("\n");
            }

            result = builder.toString().trim();
            if (result.equals("\"\""))
                result = getResources().getString(R.string.passwordResetSuccessful);
            else if (result.contains("email is not confirmed"))
                result = getResources().getString(R.string.plsConfirmYourEmailFirst);
            else
                result = getResources().getString(R.string.unknownErrorDuringResetPassword);

        } catch (Exception e) {
            result = getResources().getString(R.string.communicationError);
        }
        return result;
    }

    /**
     * Sends the typed code as the Password field. On success the raw reply is returned still
     * containing ".1.", which is what onPostExecute checks to move on to the game. The other
     * replies map to message strings.
     */
    public String confirmEmail(String code) {
        String result;

        try {

            HttpPost request = new HttpPost(getResources().getString(R.string.wsAddress2Confirm));

            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");

            JSONObject userValue = new JSONObject();
            JSONObject user = new JSONObject();

            String cryptedUserName = CryptoHandler.encrypt(userName, "CRYPTO_KEY_PLACEHOLDER");
            String cryptedTemporaryCodeToken = CryptoHandler.encrypt(code, "CRYPTO_KEY_PLACEHOLDER");
            String cryptedDeviceUniqueID = CryptoHandler.encrypt(deviceUniqueID, "CRYPTO_KEY_PLACEHOLDER");
            Random random = new Random();
            String salt = String.format("%04d", random.nextInt(9999));
            cryptedTemporaryCodeToken = salt + cryptedTemporaryCodeToken;
            cryptedDeviceUniqueID = salt + cryptedDeviceUniqueID;

            userValue.put("UserName", cryptedUserName);
            userValue.put("Password", cryptedTemporaryCodeToken);
            userValue.put("DeviceUniqueID", cryptedDeviceUniqueID);

            user.put("user", userValue.toString());

            StringEntity entity = new StringEntity(user.toString(), "UTF-8");
            entity.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
            entity.setContentType("application/json");
            request.setEntity(entity);
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 10 * 1000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 15 * 1000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpResponse response = httpClient.execute(request);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

            StringBuilder builder = new StringBuilder();
            for (String line = null; (line = reader.readLine()) != null; ) {
                builder.append(line).append("\n");
            }
            result = builder.toString().trim();

            // The token is whatever follows the marker with quotes removed, for example
            // "\".1.abc\"" yields abc. It is persisted before the result goes back.
            if (result.contains(CREATE_USER_ERROR_CODE_Successful)) {
                token = result.replace(CREATE_USER_ERROR_CODE_Successful, "");
                token = token.replace("\"", "");
                saveRetrievedToken();
            } else if (result.contains("email is not confirmed"))
                result = getResources().getString(R.string.pleaseConfrimEmail);
            else if (result.contains("token is invalid"))
                result = getResources().getString(R.string.wrongVerificationCode);
            else
                result = getResources().getString(R.string.errorDuringEmailVerification);

        } catch (Exception e) {
            result = getResources().getString(R.string.communicationError);
        }
        return result;
    }

    /**
     * Rewrites the whole preferences file: clear, then the current name and device ID, and the
     * token only when non-null. A null token therefore also removes any token stored earlier.
     */
    public void saveRetrievedToken() {
        if (prefsAuth != null) {
            SharedPreferences.Editor editor = prefsAuth.edit();
            editor.clear();
            editor.putString(USER_NAME_FIELD, userName);
            editor.putString(DEVICE_UNIQUE_ID_FIELD, deviceUniqueID);
            if (token != null) editor.putString(TOKEN_FIELD, token);
            editor.commit();
        }
    }

    /**
     * Empties the credential file, so the next launch shows the full sign-up form.
     */
    public void clearToken() {
        if (prefsAuth != null) {
            SharedPreferences.Editor editor = prefsAuth.edit();
            editor.clear();
            editor.commit();
        }
    }

    /**
     * The statics are how the game screens receive the session; they must be set before
     * ConfigGameActivity starts.
     */
    public void ShowPreGameActivity() {
        SecureSharedPreferences.SecurityToken = token;
        SecureSharedPreferences.UserName = userName;

        Intent configGameActivityIntent = new Intent(this, ConfigGameActivity.class);
        startActivityForResult(configGameActivityIntent, 1);
    }

    /**
     * Asks for the e-mailed code. Confirming saves the current name and device ID and then calls
     * confirmEmail. Cancelling wipes the credentials and goes to the home screen.
     */
    public void ShowEmailConfirmationDialog() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getResources().getString(R.string.conirmTitle));
        alert.setMessage(getResources().getString(R.string.confirmText));

        final EditText input = new EditText(this);

        // only letters, digits and spaces are accepted
        InputFilter filter = new InputFilter() {
            // Returning "" rejects the whole inserted chunk and returning null accepts it as
            // typed, so pasting "ab-12" inserts nothing at all.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isSpaceChar(source.charAt(i)) && !Character.isLetterOrDigit(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };

        input.setFilters(new InputFilter[]{filter});

        alert.setView(input);

        alert.setPositiveButton("Tasdiqlash...", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                emailConfirmationCode = input.getText().toString();
                saveRetrievedToken();
                callWS("confirmEmail");
            }
        });

        alert.setNegativeButton("Bekor", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                clearToken();
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
            }
        });

        final AlertDialog dialog = alert.create();
        // Asks for the keyboard as soon as the dialog appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();

        // The positive button only exists once the dialog is shown, so it is looked up after
        // show() and starts disabled.
        Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositive.setEnabled(false);

        // Enables confirmation only when the length is five; deleting a character disables it
        // again.
        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // the confirmation code has exactly five characters
                if (input.getText().length() == 5) {
                    Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    btnPositive.setEnabled(true);
                } else {
                    Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    btnPositive.setEnabled(false);
                }
            }
        });
    }

    /**
     * Runs one server call off the UI thread behind a progress dialog. The call is chosen by the
     * string passed to execute.
     */
    private class DoOperation extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;
        private Context context;
        private ActionBarActivity activity;

        public DoOperation(ActionBarActivity activity) {
            this.activity = activity;
            context = activity;
            dialog = new ProgressDialog(context);
        }

        /**
         * Any uncaught exception's message becomes the result, and onPostExecute still treats that
         * message as a reply.
         */
        @Override
        protected String doInBackground(String... params) {
            String resultData = "";
            try {
                // Reset first so a previous validation does not colour this result.
                callToValidateUser = false;

                // The names compared here are the string literals passed by callWS.
                if (params[0] == "create") {
                    resultData = createUser();
                } else if (params[0] == "validate") {
                    resultData = validateUser();
                    callToValidateUser = true;
                } else if (params[0] == "confirmEmail") {
                    resultData = confirmEmail(emailConfirmationCode);
                }

            } catch (Exception t) {
                resultData = t.getMessage();
            }

            return resultData;
        }

        @Override
        protected void onPreExecute() {
            dialog.setCancelable(true);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dialog = ProgressDialog.show(activity, getResources().getString(R.string.pleaseWait),
                    getResources().getString(R.string.processingData));
        }

        @Override
        protected void onPostExecute(String s) {
            // Always removes the progress dialog before anything else, even when the result is
            // ignored.
            if (dialog.isShowing())
                dialog.dismiss();

            try {

                // Matches the Android message thrown when a view is touched from a non-UI thread;
                // such results are dropped without a message.
                if (s.contains("Only the original thread that"))
                    return;

                // A wrong code reopens the code dialog. The message is still shown below because
                // this is not a validation result.
                if (s.contains(getResources().getString(R.string.wrongVerificationCode))) {
                    ShowEmailConfirmationDialog();
                }

                // A null result makes the first contains throw, so the catch at the end shows it
                // instead.
                if (callToValidateUser) {
                    // The server rejected the cached identity: the full form is restored with an
                    // empty, editable name and the stored credentials are wiped.
                    if (s.contains("invalid user")) {
                        ShowControls(true);
                        txtUserName.setText("");
                        txtUserName.setEnabled(true);
                        clearToken();
                    } else {
                        ShowErrorMessage(s);
                        // Success carries on to the game online. Any other text offers Retry and,
                        // if saved quizzes exist, offline play.
                        if (s.contains(getResources().getString(R.string.verifyUserSuccessful))) {
                            SecureSharedPreferences.IsPlayingInOffline = false;
                            BackgroundTask task = new BackgroundTask(AuthActivity.this);
                            task.execute();
                        } else {
                            btnRetry.setVisibility(View.VISIBLE);
                            checkPlayOfflineButton();
                        }
                    }
                } else {
                    // sign-up or e-mail confirmation result
                    if (s.contains(CREATE_USER_ERROR_CODE_Successful)) {
                        // Only confirmEmail returns text containing ".1.". createUser replaces its
                        // success marker with a resource string, so a finished sign-up only shows
                        // its message here.
                        SecureSharedPreferences.IsPlayingInOffline = false;
                        BackgroundTask task = new BackgroundTask(AuthActivity.this);
                        task.execute();
                    } else {
                        ShowErrorMessage(s);
                    }
                }

            } catch (Exception e) {
                ShowErrorMessage(s);
            }
        }
    }

    /**
     * Shows a progress dialog while ShowPreGameActivity runs on a worker thread, and removes it
     * when that call returns.
     */
    private class BackgroundTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;

        public BackgroundTask(AuthActivity activity) {
            dialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(AuthActivity.this, getResources().getString(R.string.pleaseWait),
                    getResources().getString(R.string.processingData));
        }

        @Override
        protected void onPostExecute(Void result) {
            if (dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... arg) {
            try {
                // Exceptions are only printed, so a failure leaves the user on this screen after
                // the dialog closes.
                ShowPreGameActivity();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Draws each spinner entry, both closed and in the drop-down, as the flag name beside its flag
     * picture.
     */
    public class CountriesAdapter extends ArrayAdapter<String> {
        public CountriesAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        /**
         * Inflates a new row on every call instead of reusing convertView.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.spinner, parent, false);
            TextView label = (TextView) row.findViewById(R.id.countryName);
            // Reads flagsFileNames instead of the adapter's own array; both hold the same names in
            // the same order.
            label.setText(flagsFileNames.get(position));

            ImageView icon = (ImageView) row.findViewById(R.id.image);
            try {
                // Rebuilds the asset path from the stripped name, for example "uzbekistan" opens
                // "bayroqlar/uzbekistan.png". A missing or unreadable file leaves the icon blank.
                InputStream flag = getAssets().open(BAYROQLAR_PATH_PREFIX + "/" + flagsFileNames.get(position) + EXT_PNG);
                Drawable d = Drawable.createFromStream(flag, null);
                flag.close();
                icon.setImageDrawable(d);
            } catch (Exception e) {
            }

            return row;
        }
    }
}
