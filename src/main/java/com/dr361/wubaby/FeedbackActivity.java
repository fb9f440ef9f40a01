/*
 * Collects free-text feedback and posts it to the server. A tap on the submit button shows its
 * pressed background, checks that the text is not blank, and then starts an HttpPostTask and
 * closes the screen without waiting for the reply. The task's callbacks pass their results as
 * messages to handler, which shows a toast: message 3 carries the parsed "ret", and -1 marks a
 * request error. sleepHandle puts the normal button background back when it gets message 99, and
 * MobclickAgent is paired with onResume and onPause.
 */
package com.dr361.wubaby;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dr361.wubaby.data.DataTranslator;
import com.dr361.wubaby.data.FeedBack;
import com.dr361.wubaby.http.HttpPostCallback;
import com.dr361.wubaby.http.HttpPostTask;
import com.mobclick.android.MobclickAgent;

public class FeedbackActivity extends Activity {

	private EditText editText;
	private Button submmitButton;
	private UIHelper helper;
	private FeedBack feedBack;

	/**
	 * Handles only what 99, which recoverSetButtonBackground posts; because it is queued, the
	 * restore runs on a later pass of the main loop, after the click handler has set the pressed
	 * background.
	 */
	Handler sleepHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 99) {
				submmitButton.setBackgroundResource(R.drawable.button_handin_test);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);
		helper = new UIHelper(this);

		editText = (EditText) findViewById(R.id.feedback_edit_text);
		submmitButton = (Button) findViewById(R.id.feedback_submit_button);
		submmitButton.setBackgroundResource(R.drawable.button_handin_test);
		submmitButton.setOnClickListener(new MyButtonLitener());

		Button FeedBackBtn = (Button) findViewById(R.id.buttonfeedback);
		FeedBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// One FeedBack instance serves the whole activity; only its content is set before sending.
		feedBack = new FeedBack();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Keeps the soft keyboard hidden each time the screen becomes visible.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	
	private class MyButtonLitener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (view.getId() == submmitButton.getId()) {
				submmitButton.setBackgroundResource(R.drawable.button);
				// Text made only of spaces counts as empty: "   " trims to length 0, so the toast
				// is shown and nothing is sent.
				if (editText.getText() == null || editText.getText().toString().trim().length() <= 0) {
					Toast.makeText(FeedbackActivity.this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
					recoverSetButtonBackground();
				} else {
					feedBack.setContent(editText.getText().toString());
					submmitFeedbackPara(feedBack);
					recoverSetButtonBackground();
					// The screen closes right after the task starts, and the outcome is reported
					// later through handler.
					finish();
				}
			}
		}
	}

	private void recoverSetButtonBackground() {
		Message ms = new Message();
		ms.what = 99;
		sleepHandle.sendMessage(ms);
	}

	private void submmitFeedbackPara(FeedBack feedBack) {
		// Both callbacks send a message to handler instead of touching views themselves, so the
		// result is handled on the thread that created handler.
		HttpPostTask task = new HttpPostTask("public_new.php",
				DataTranslator.createFeedbackPara(feedBack), new HttpPostCallback() {

					@Override
					public void onCompleted(String result) {
						Log.d("5UBaby", result);
						Message msg = new Message();
						msg.what = 3;
						// The parsed return code goes into the message bundle under "ret"; case 3
						// of handler reads it back.
						int ret = DataTranslator.extractFollowResponse(result);
						Log.d("5UBaby", "ret is " + ret + " after extract");
						Bundle bundle = new Bundle();
						bundle.putInt("ret", ret);
						msg.setData(bundle);
						handler.sendMessage(msg);
					}

					@Override
					public void onError(String error) {
						Message msg = new Message();
						msg.what = -1;
						handler.sendMessage(msg);
					}
				});
		task.start();
	}
	
	/**
	 * A ret of 0 shows the failure tip; any other value, including a negative one, shows the saved
	 * tip.
	 */
	private void onReturn(int ret) {
		if (ret == 0) {
			helper.showToast(R.string.tips_failed);
		} else {
			helper.showToast(R.string.tips_saved);
		}
	}
	
	/**
	 * Case 3 is a server reply and -1 is a request error; any other code is ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				int ret = msg.getData().getInt("ret");
				onReturn(ret);
				break;
			case -1:
				helper.dismissProgress();
				helper.showToast(R.string.exception_io);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
    public void onResume() {
        super.onResume();
        // The analytics session calls must stay paired, with onResume here and onPause below.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
