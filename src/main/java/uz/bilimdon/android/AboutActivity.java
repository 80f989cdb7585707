/*
 * Shows the app's name with its installed version and a details text whose links can be tapped.
 */
package uz.bilimdon.android;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class AboutActivity extends Activity {
	TextView tvAppName,tvDetails;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_program);
		tvAppName = (TextView) findViewById(R.id.textView111);
        tvDetails = (TextView) findViewById(R.id.textView222);

        PackageInfo pInfo = null;
		// If the package lookup fails, pInfo stays null and the title shows only the app name.
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception e) {
			pInfo = null;
		}
        tvAppName.setText(R.string.app_name);
        if (pInfo != null)
        	tvAppName.setText( tvAppName.getText() + " v" + pInfo.versionName );

        // The string resource is parsed as HTML, and LinkMovementMethod makes its links clickable.
        tvDetails.setText(Html.fromHtml(getString(R.string.about_application_details2)));
        tvDetails.setMovementMethod(LinkMovementMethod.getInstance());
	}	
	
}
