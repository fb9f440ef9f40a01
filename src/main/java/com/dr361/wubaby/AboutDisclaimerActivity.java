/*
 * Shows the disclaimer layout with no title bar; its back button only finishes the activity. Like
 * the about screen, it reports resume and pause to MobclickAgent.
 */
package com.dr361.wubaby;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.mobclick.android.MobclickAgent;

/**
 * 免责条例的文字界面，只供阅读，不改变是否已接受免责声明。
 */
public class AboutDisclaimerActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android throws if a window feature is requested
		// after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_disclaimer);

		// The id is buttonaboutback1, not the about screen's buttonaboutback, so it has to match
		// the button declared in about_disclaimer.
		Button back = (Button) findViewById(R.id.buttonaboutback1);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
