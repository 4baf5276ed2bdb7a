/*
 * Displays the app's installed versionName prefixed with "V " and closes on the left button.
 */
package com.pellalia.blen.activities.main;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.pellalia.blen.BLENActivity;
import com.pellalia.blen.R;
import com.pellalia.blen.views.BLENTextView;

public class VersionActivity extends BLENActivity {
	private BLENTextView textVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version);

		textVersion = (BLENTextView)findViewById(R.id.textVersion);
		
		try {
      // A versionName of 1.2 shows as "V 1.2". If the package lookup fails, the stack trace is
      // printed and the text keeps its layout value.
      String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      textVersion.setText("V " + version);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
	}
	
	public void onClickedLeftButton(View view) {
		this.finish();
	}
}
