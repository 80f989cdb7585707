/*
 * Checks the AuthActivity menu. The About item must open AboutActivity with the app name and
 * details, and Log out must send the user to the home screen.
 */
package uz.bilimdon.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutAndMenuTest {

    @Test
    public void menuOpensAboutScreenAndLogsOutToHome() {
        // The phone-state permission is granted before AuthActivity is built, as the other
        // AuthActivity tests also do.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ShadowActivity shadowAuth = shadowOf(auth);

        shadowAuth.clickMenuItem(R.id.menu_about_app);
        Intent about = shadowAuth.getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        // The intent from the menu is fed to a real AboutActivity so its text views can be read.
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Bilimdon v1.0", aboutActivity.tvAppName.getText().toString());
        assertTrue(aboutActivity.tvDetails.getText().toString().contains("arab tillarini"));

        shadowAuth.clickMenuItem(R.id.menu_log_out);
        // Log-out is checked by the intent it starts: a MAIN action in the HOME category.
        Intent home = shadowAuth.getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
