/*
 * Renders an HTML help asset in a WebView. The asset's file name arrives in the launching intent
 * under MenuActivity.HELP_FILE.
 */
package com.caltavia.matches.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.caltavia.matches.R;
import com.caltavia.matches.Utilities.FileUtility;

public class AboutActivity extends Activity {
	
	WebView abouthtml;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String helpFileName = getIntent().getStringExtra(MenuActivity.HELP_FILE);
		
		setContentView(R.layout.about_form);
		abouthtml = findViewById(R.id.WebView);
		abouthtml.loadDataWithBaseURL("", FileUtility.readAssetText(this, helpFileName), "text/html", "utf8", null);
	}
}
