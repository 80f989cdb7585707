package uz.bilimdon.android;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class AboutActivity extends Activity {
	TextView textView111,textView222;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_program);
		textView111 = (TextView) findViewById(R.id.textView111);
        textView222 = (TextView) findViewById(R.id.textView222);

        PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception e) {
			pInfo = null;
		}
        textView111.setText(R.string.app_name);
        if (pInfo != null)
        	textView111.setText( textView111.getText() + " v" + pInfo.versionName );

        textView222.setText(Html.fromHtml(getString(R.string.about_application_details2)));
        textView222.setMovementMethod(LinkMovementMethod.getInstance());
	}	
	
}
