/*
 * Shows a title-less about screen that fills one text view with the product label plus the
 * installed package's version name, and another with the fixed contact address.
 */
package jp.ralnetro.android.lux3dmp;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * This is about US Activity.
 * 
 * 
 */
public class AboutUS extends Activity {
	String contactURL = "http://www.vendor.example/";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.aboutus);

		String versionName = "";

		// If the package lookup throws, the stack trace is printed and versionName stays empty, so
		// the label ends with a trailing space.
		PackageManager pm = this.getPackageManager();
		try {
			PackageInfo packageInfo;
			packageInfo = pm.getPackageInfo(this.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			versionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView vf = (TextView) findViewById(R.id.versionInfo);
		vf.setText("LUX3D Music Player " + versionName);

		TextView contactLink = (TextView) findViewById(R.id.contactURL);
		contactLink.setText(this.contactURL);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
