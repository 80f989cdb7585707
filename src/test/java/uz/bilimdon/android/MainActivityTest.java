package uz.bilimdon.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import webservice.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    HttpServer server;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // AsyncTask work runs at once on the calling thread, so a click's request has finished
        // before press idles the looper, which then delivers its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = WebServiceStub.serve();
        Intent intent = new Intent().setClassName("uz.bilimdon.android", "uz.bilimdon.android.MainActivity");
        activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees port 7001 for the next test's setUp, which binds the same
        // port.
        server.stop(0);
    }

    String press(int buttonId) {
        activity.findViewById(buttonId).performClick();
        // Runs what the click posted to the main thread; without it tvQuestion could still hold
        // the previous answer.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.tvQuestion.getText().toString();
    }

    @Test
    public void consoleShowsTheServerAnswers() {
        // The first create succeeds, and the second, with the same user name, is refused.
        assertTrue(press(R.id.btnCreateUser).startsWith("Ro'yhatdan o'tish muvaffaqqiyatli bajarildi."));
        assertTrue(press(R.id.btnCreateUser).startsWith("Jasur nomli foydalanuvchi tizimda ro'yhatdan o'tib bo'lgan."));
        // The account exists but its e-mail is unconfirmed, so validation and password reset are
        // refused, and the confirm button's code does not match the one the service generated.
        assertEquals("Iltimos, elektron pochtangiznii tasdiqlang.", press(R.id.btnValidateUser));
        assertTrue(press(R.id.btnConfirmEmail).startsWith("Tasdiq kodi noto'g'ri."));
        assertEquals("Iltimos, avval elektron manzilingizni tasdiqlang.", press(R.id.btnResetPwd));

        press(R.id.btnTest);
        // With the service down, each network button ends in the communicationError string instead
        // of a server answer.
        server.stop(0);
        for (int button : new int[] {R.id.btnCreateUser, R.id.btnValidateUser, R.id.btnResetPwd, R.id.btnConfirmEmail})
            assertEquals(activity.getString(R.string.communicationError), press(button));
    }

    @Test
    public void consoleSignsInOnceTheAppConfirmedTheEmail() throws Exception {
        // The confirmation code of the account the console just created, as
        // AuthActivityTest.printedCode takes it from the create press.
        String code = AuthActivityTest.printedCode(() -> press(R.id.btnCreateUser));

        // the app, with the name saved and no token yet, asks for the code
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        app.getSharedPreferences("staticData1", Context.MODE_PRIVATE).edit().putString("username", "Jasur").commit();
        AuthActivityTest.start();
        AuthActivityTest.confirm(code);
        // The token the auth flow stored after confirming; the console's later validation must
        // arrive at the same one.
        String token = app.getSharedPreferences("staticData1", Context.MODE_PRIVATE).getString("token", null);

        // Validation now succeeds because the account is confirmed, and the token MainActivity
        // decrypts from the answer equals the one the service gave the app on confirmation.
        assertEquals("Muvaffaqqiyat.", press(R.id.btnValidateUser));
        assertEquals(token, activity.securityToken);
        assertEquals("Kalit so'z muvaffaqqiyatli almashtirildi.", press(R.id.btnResetPwd));
        // The reset replaced the account's password with the one the console sent, so the same
        // validation now fails.
        assertEquals("Foydalanuvchi nomi yoki kalit so'z noto'g'ri.", press(R.id.btnValidateUser));

        // an answer that holds no token is an error, and the token stays
        server.removeContext("/Base/");
        // A 200 answer with length -1 carries no body at all.
        server.createContext("/Base/", exchange -> { exchange.sendResponseHeaders(200, -1); exchange.close(); });
        assertEquals(activity.getString(R.string.communicationError), press(R.id.btnValidateUser));
        assertEquals(token, activity.securityToken);
    }

    @Test
    public void testButtonRoundTripsAndBackTwiceGoesHome() throws Exception {
        String text = "Jasur" + "Жасур";
        // Latin and Cyrillic text together check that encryption and decryption keep non-ASCII
        // characters.
        assertEquals(text, CryptoHandler.decrypt(CryptoHandler.encrypt(text, "testkey"), "testkey"));

        activity.onBackPressed();
        // The first Back only shows a toast; the second starts the home screen.
        assertEquals("Dasturdan chiqish uchun Ortga tugmasini yana bir bor bosing.", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
