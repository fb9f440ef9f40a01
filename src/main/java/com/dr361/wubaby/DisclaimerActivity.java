/*
 * Shows a disclaimer with accept and cancel buttons. Accepting saves the license data through
 * UIHelper, turns the accept button into a disabled image and starts a thread that waits 200 ms,
 * opens HomeActivity and finishes this screen; cancelling just finishes it.
 */
package com.dr361.wubaby;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

/**
 * 免责声明界面
 * */
public class DisclaimerActivity extends Activity {

	private TextView bSure = null;
	private TextView bCancle = null;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// 使用新的布局文件act_disclaimer.xml
		setContentView(R.layout.act_disclaimer);

		// 获取两个按钮
		bSure = (TextView) findViewById(R.id.bSure);
		bCancle = (TextView) findViewById(R.id.bCancle);
		// 设置按钮监听器
		bSure.setOnClickListener(new ButtonOnclickListener());
		bCancle.setOnClickListener(new ButtonOnclickListener());

	}

	class ButtonOnclickListener implements View.OnClickListener {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bSure:
				
				UIHelper uiHelper = new UIHelper(DisclaimerActivity.this);
				uiHelper.saveLicenseData();
				bSure.setText("");
				bSure.setBackgroundResource(R.drawable.ok);
				// Disabling the button keeps a second tap from calling start on the same Thread
				// again, which would throw IllegalThreadStateException.
				bSure.setClickable(false);
				disclaimerThread.start();
				break;
			case R.id.bCancle:
				finish();
				break;
			}
		}

	}

	private Thread disclaimerThread = new Thread() {
		public void run() {
			try {
				// The 200 ms pause keeps the changed button on screen briefly before the switch.
				sleep(200);
				Intent intent = new Intent();
				intent.setClass(DisclaimerActivity.this, HomeActivity.class);
				// 设置启动的activity成为栈顶activity
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			} catch (Exception e) {
				// If the sleep is interrupted, control lands here and the home screen is not
				// opened.
				Log.e("Disclaimer", "sleep exception", e);
			}
		}
	};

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
