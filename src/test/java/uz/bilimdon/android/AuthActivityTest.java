/*
 * Drives AuthActivity through sign-up, email confirmation, sign-in with a saved token, log-out,
 * offline play and password reset, against a local HttpServer from WebServiceStub. Async tasks run
 * inline and the main looper is idled after each action, so results are on screen when the next
 * line checks them. The server prints each confirmation code, which printedCode captures from
 * System.out, and confirm types it into the dialog. The token and user name are read back from the
 * "staticData1" preferences file.
 */
package uz.bilimdon.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import webservice.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    Application app;
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Runs each AsyncTask on the caller's thread, so background work ends inside the click and
        // only its posted results wait for the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The flag is static and outlives a test, so each test resets it to start online.
        SecureSharedPreferences.IsPlayingInOffline = false;
        // A fresh server for each test, stopped in tearDown. Tests that stop it early see the
        // server as down.
        server = WebServiceStub.serve();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static AuthActivity start() {
        // Drops start intents queued by earlier activities, so startedActivity sees only this
        // one's.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // Runs the work posted during startup, such as sign-in with a saved token.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // runs an action that signs a user up and returns the confirmation code that the server printed
    static String printedCode(Runnable action) {
        // System.out is restored in finally, so a failing action cannot leave later output
        // captured.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        // Takes the first five-character code printed. The result is null when nothing matched, as
        // when sign-up is refused.
        Matcher matcher = Pattern.compile("confirmation code (\\w{5})").matcher(printed.toString());
        return matcher.find() ? matcher.group(1) : null;
    }

    static String signUp(AuthActivity activity, String userName, String email) {
        return printedCode(() -> {
            activity.txtUserName.setText(userName);
            activity.txtEmail.setText(email);
            activity.btnOk.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });
    }

    static AlertDialog confirmationDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches newest first and skips progress and closed dialogs, so it finds the
        // confirmation prompt over the spinner. Returns null when none is showing.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && !(dialogs.get(i) instanceof ProgressDialog))
                return (AlertDialog) dialogs.get(i);
        }
        return null;
    }

    /**
     * Assumes the dialog's custom view is an EditText. Presses OK, then idles so the verification
     * reply is handled.
     */
    static void confirm(String code) {
        AlertDialog dialog = confirmationDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return app.getString(id);
    }

    SharedPreferences authPrefs() {
        return app.getSharedPreferences("staticData1", Context.MODE_PRIVATE);
    }

    static String startedActivity(AuthActivity activity) {
        // getNextStartedActivity consumes the intent, so a second call returns the next one or
        // null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void fieldChecksStopBeforeSending() {
        AuthActivity activity = start();
        activity.btnOk.performClick();
        assertEquals(text(R.string.emptyUserName), activity.tvErrorMessage.getText().toString());

        activity.txtUserName.setText("Aziz");
        activity.btnOk.performClick();
        assertEquals(text(R.string.emptyEmail), activity.tvErrorMessage.getText().toString());

        // An address without "@" gets the same message as an empty one. No dialog appears, so the
        // checks stop before any request.
        activity.txtEmail.setText("aziz.mail.example");
        activity.btnOk.performClick();
        assertEquals(text(R.string.emptyEmail), activity.tvErrorMessage.getText().toString());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void signUpShowsSuccessAndConfirmationDialog() {
        AuthActivity activity = start();
        assertEquals("O'zbekiston", activity.spCountry.getSelectedItem());

        assertNotNull(signUp(activity, "Aziz", "aziz@mail.example"));
        assertEquals(text(R.string.createUserSuccessful), activity.tvErrorMessage.getText().toString());
        assertNotNull(confirmationDialog());
        assertFalse(activity.txtUserName.isEnabled());

        // Clears the dialog list so the null check at the end sees only dialogs from refused
        // sign-ups.
        ShadowDialog.reset();
        // A repeated user name prints no code.
        assertNull(signUp(start(), "Aziz", "other@mail.example"));
        AuthActivity again = start();
        signUp(again, "Aziz", "other@mail.example");
        assertEquals("Aziz " + text(R.string.createUserDuplicateUserName), again.tvErrorMessage.getText().toString());
        // The email check ignores case, so AZIZ@ matches the saved aziz@.
        signUp(again, "Bobur", "AZIZ@mail.example");
        assertEquals("AZIZ@mail.example " + text(R.string.createUserDuplicateEmail), again.tvErrorMessage.getText().toString());
        assertNull(confirmationDialog());
    }

    @Test
    public void confirmationSavesTokenAndOpensMenu() {
        AuthActivity activity = start();
        String code = signUp(activity, "Aziz", "aziz@mail.example");

        // Picks a code that cannot be the printed one, so this attempt is sure to fail.
        confirm(code.equals("AAAAA") ? "BBBBB" : "AAAAA");
        assertEquals(text(R.string.wrongVerificationCode), activity.tvErrorMessage.getText().toString());
        assertNull(authPrefs().getString("token", null));
        assertNull(startedActivity(activity));

        confirm(code);
        // A confirmed user gets a 32-character token, saved with the user name.
        assertEquals(32, authPrefs().getString("token", "").length());
        assertEquals("Aziz", authPrefs().getString("username", null));
        assertEquals(ConfigGameActivity.class.getName(), startedActivity(activity));
    }

    @Test
    public void cancellingTheConfirmationForgetsTheUserAndGoesHome() {
        AuthActivity activity = start();
        String code = signUp(activity, "Aziz", "aziz@mail.example");
        confirm(code.equals("AAAAA") ? "BBBBB" : "AAAAA");
        // The user name is already saved at sign-up, before confirmation.
        assertEquals("Aziz", authPrefs().getString("username", null));

        // Cancel clears the whole preferences file, not only the token.
        confirmationDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(authPrefs().getAll().isEmpty());
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void savedUserSignsInOrIsAskedToSignUpAgain() {
        confirm(signUp(start(), "Aziz", "aziz@mail.example"));

        AuthActivity activity = start();
        assertEquals(text(R.string.verifyUserSuccessful), activity.tvErrorMessage.getText().toString());
        assertEquals(ConfigGameActivity.class.getName(), startedActivity(activity));
        assertEquals("Aziz", SecureSharedPreferences.UserName);

        // A token the server does not accept makes the saved-user sign-in fail. That clears the
        // preferences and shows the empty sign-up form again.
        authPrefs().edit().putString("token", "0123456789abcdef").commit();
        activity = start();
        assertNull(startedActivity(activity));
        assertEquals(View.VISIBLE, activity.txtEmail.getVisibility());
        assertTrue(activity.txtUserName.isEnabled());
        assertEquals("", activity.txtUserName.getText().toString());
        assertTrue(authPrefs().getAll().isEmpty());
    }

    @Test
    public void logOutForgetsTheUserOnEachScreen() {
        confirm(signUp(start(), "Aziz", "aziz@mail.example"));
        // Snapshot of the signed-in preferences, written back before each screen so every log-out
        // starts signed in.
        Map<String, ?> signedIn = authPrefs().getAll();
        AuthActivity activity = start();
        // Drains the menu intent left by the automatic sign-in.
        startedActivity(activity);
        ConfigGameActivity menu = PreGameTest.menu(1);
        Activity[] screens = {activity, PreGameTest.open(menu, menu.btnAlphabet, AlphabetActivity.class),
                Robolectric.buildActivity(PostGameActivity.class).setup().get()};
        for (Activity screen : screens) {
            for (Map.Entry<String, ?> field : signedIn.entrySet())
                authPrefs().edit().putString(field.getKey(), (String) field.getValue()).commit();
            shadowOf(screen).clickMenuItem(R.id.menu_log_out);
            assertTrue(authPrefs().getAll().isEmpty());
            assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        }
        assertEquals(View.VISIBLE, start().txtEmail.getVisibility());
    }

    @Test
    public void serverDownOffersRetryAndOfflineAfterAnOnlineStart() {
        confirm(signUp(start(), "Aziz", "aziz@mail.example"));
        server.stop(0);

        AuthActivity activity = start();
        assertEquals(text(R.string.communicationError), activity.tvErrorMessage.getText().toString());
        assertEquals(View.VISIBLE, activity.btnRetry.getVisibility());
        assertEquals(View.GONE, activity.btnOffline.getVisibility());
        assertNull(startedActivity(activity));

        // Opening the menu once while online saves the quizzes. Only after that does a failed
        // start offer offline play.
        Robolectric.buildActivity(ConfigGameActivity.class).setup();
        activity = start();
        assertEquals(View.VISIBLE, activity.btnOffline.getVisibility());

        activity.btnOffline.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SecureSharedPreferences.IsPlayingInOffline);
        Intent menu = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigGameActivity.class.getName(), menu.getComponent().getClassName());

        // offline the menu keeps the saved quizzes, and the game plays them
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String oneQuiz = prefs.getStringSet("quizs", null).iterator().next();
        // Cuts the saved set to one quiz, so the check below shows the offline menu left it
        // unchanged.
        prefs.edit().putStringSet("quizs", Collections.singleton(oneQuiz)).commit();
        ConfigGameActivity config = Robolectric.buildActivity(ConfigGameActivity.class, menu).setup().get();
        assertEquals(Collections.singleton(oneQuiz), prefs.getStringSet("quizs", null));
        // Selects that quiz's subject. The menu sends position + 1 as subjectID, so SubjectID − 1
        // is the position.
        config.spSubjects.setSelection((int) new com.google.gson.Gson().fromJson(oneQuiz, Quiz.class).SubjectID - 1);
        config.btnQuiz.performClick();
        GameActivity game = Robolectric.buildActivity(GameActivity.class, shadowOf(config).getNextStartedActivity()).setup().get();
        assertEquals(1, game.quizList.size());
    }

    @Test
    public void resetPasswordAnswersAreMapped() throws Exception {
        AuthActivity activity = start();
        String code = signUp(activity, "Aziz", "aziz@mail.example");
        assertEquals(text(R.string.plsConfirmYourEmailFirst), activity.resetPassword("Aziz", "aziz@mail.example", "yangi"));

        confirm(code);
        assertEquals(text(R.string.passwordResetSuccessful), activity.resetPassword("Aziz", "aziz@mail.example", "yangi"));
        // A known user name with a different email gets the generic error.
        assertEquals(text(R.string.unknownErrorDuringResetPassword), activity.resetPassword("Aziz", "boshqa@mail.example", "yangi"));

        server.stop(0);
        assertEquals(text(R.string.communicationError), activity.resetPassword("Aziz", "aziz@mail.example", "yangi"));
    }
}
