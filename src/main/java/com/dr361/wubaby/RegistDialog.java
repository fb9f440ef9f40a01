/*
 * Shows a registration form in a dialog, checks the email, name and password locally, then posts
 * them to "user_new.php" on a worker thread through HttpPostTask. The task's callback reduces the
 * reply to a uid and hands it to the main-thread handler in a Message: what 1 means a reply was
 * parsed, and -1 means the request failed. On a positive uid the handler stores the credentials
 * through UIHelper, opens HomeActivity and closes the dialog. Otherwise it restores the button,
 * focuses the field at fault and shows an error toast. The OK button switches between button_bg_1
 * and button_bg_2 to show whether a request is pending.
 */
package com.dr361.wubaby;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.dr361.wubaby.data.CommonData;
import com.dr361.wubaby.data.DataTranslator;
import com.dr361.wubaby.http.HttpPostCallback;
import com.dr361.wubaby.http.HttpPostTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistDialog extends Dialog {
	
	private EditText password;
	private EditText email;
	private EditText username;
	private Button btnOK;
	private Button btnCancel;
	private ProgressBar progress;
	private UIHelper helper;
	/**
	 * Runs on the thread that created the dialog, so it may touch views, which the HTTP callbacks
	 * must not do. A uid above zero means success. Any other value is matched against the
	 * CommonData error codes, and a value not listed falls to the unknown-error message.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progress.setVisibility(View.INVISIBLE);
			int resid;
			if (msg.what == 1) {
				Bundle bundle = msg.getData();
				int uid = bundle.getInt("uid");
				if (uid > 0) {
					resid = R.string.reg_success;
					helper.showToast(resid);
					// Reads the fields again at reply time instead of reusing the strings that
					// were sent, trimmed the same way as in onClick.
					helper.saveRegisterData(username.getText().toString().trim(), password.getText().toString().trim(), uid);
					Intent intent = new Intent();
					intent.setClass(getContext(), HomeActivity.class);
					// NEW_TASK is set because the dialog only holds a Context, which need not be
					// an Activity. CLEAR_TOP closes anything above an existing HomeActivity.
					intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					getContext().startActivity(intent);
					RegistDialog.this.dismiss();
					// Returns early so the success toast is not followed by the shared toast at
					// the end.
					return;
				}
				
				// Every branch puts the button back to button_bg_1 so it looks clickable again,
				// then picks the message and the field to focus.
				switch (uid) {
				case CommonData.REGIST_INVALID_USER:
					btnOK.setBackgroundResource(R.drawable.button_bg_1);
					resid = R.string.reg_invalid_username;
					username.requestFocus();
					break;
				case CommonData.REGIST_INVALID_WORDS:
					btnOK.setBackgroundResource(R.drawable.button_bg_1);
					resid = R.string.reg_invalid_words;
					username.requestFocus();
					break;
				case CommonData.REGIST_USER_EXIST:
					btnOK.setBackgroundResource(R.drawable.button_bg_1);
					resid = R.string.reg_user_exist;
					username.requestFocus();
					break;
				case CommonData.REGIST_INVALID_EMAIL:
					btnOK.setBackgroundResource(R.drawable.button_bg_1);
					resid = R.string.reg_invalid_email;
					email.requestFocus();
					break;
				case CommonData.REGIST_NOT_ALLOWED_EMAIL:
					btnOK.setBackgroundResource(R.drawable.button_bg_1);
					resid = R.string.reg_notallowed_email;
					email.requestFocus();
					break;
				case CommonData.REGIST_EMAIL_EXIST:
					btnOK.setBackgroundResource(R.drawable.button_bg_1);
					resid = R.string.reg_email_exist;
					email.requestFocus();
					break;
				default:
					btnOK.setBackgroundResource(R.drawable.button_bg_1);
					resid = R.string.reg_unknow_error;
					username.requestFocus();
				}
			} else {
				// A what of -1 comes only from onError, a transport failure. It is shown as an IO
				// error and no field is focused.
				btnOK.setBackgroundResource(R.drawable.button_bg_1);
				resid = R.string.exception_io;
			}
			helper.showToast(resid);
		}
    };
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// helper is assigned only at the end of onCreate, but the listeners that use it cannot
		// fire before onCreate returns.
		setContentView(R.layout.act_register);
		setTitle(R.string.reg_text);

		password = (EditText) findViewById(R.id.password_edit);
		email = (EditText) findViewById(R.id.email_edit);
		username = (EditText) findViewById(R.id.nickname_edit);
		progress =  (ProgressBar) findViewById(R.id.progress);

		btnOK = (Button) findViewById(R.id.btnSignin);
		btnOK.setBackgroundResource(R.drawable.button_bg_1);
		btnOK.setText("注册");
		btnOK.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The pressed background stays until a validation failure or the server reply
				// restores button_bg_1.
				btnOK.setBackgroundResource(R.drawable.button_bg_2);
				String user = username.getText().toString().trim();
				String passwd = password.getText().toString().trim();
				String user_email = email.getText().toString().trim();
				// Checks run in this order: email empty, email format, name empty, name length,
				// password empty. The first failure focuses its field and returns with a toast, so
				// only one error shows at a time.
				if (user_email.length() == 0) {
					email.requestFocus();
					btnOK.setBackgroundResource(R.drawable.button_bg_1);
					helper.showToast(R.string.reg_input_email);
					return;
				}
				
				if (!checkEmail(user_email)) {
					email.requestFocus();
					btnOK.setBackgroundResource(R.drawable.button_bg_1);
					helper.showToast(R.string.reg_invalid_email);
					return;
				}
				
				if (user.length() == 0) {
					username.requestFocus();
					btnOK.setBackgroundResource(R.drawable.button_bg_1);
					helper.showToast(R.string.reg_input_username);
					return;
				}
				// The limit counts bytes in the platform default charset, not characters. With
				// UTF-8, a five-character Chinese name is 15 bytes and passes, while six
				// characters make 18 bytes and are rejected.
				if (user.getBytes().length > 15) {
					username.requestFocus();
					btnOK.setBackgroundResource(R.drawable.button_bg_1);
					helper.showToast(R.string.reg_input_username_islong);
					return;
				}
				if (passwd.length() == 0) {
					password.requestFocus();
					btnOK.setBackgroundResource(R.drawable.button_bg_1);
					helper.showToast(R.string.reg_input_password);
					return;
				}
				// The handler hides the progress bar again on either outcome.
				progress.setVisibility(View.VISIBLE);
				register(user, passwd, user_email);
			}
		});

		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				RegistDialog.this.dismiss();
			}
		});

		helper = new UIHelper(getContext());
	}

	public RegistDialog(Context context) {
		super(context);
	}

	/**
	 * The parameters shadow the EditText fields of the same names, so here they are the trimmed
	 * strings. The method starts the task and returns at once, and the callbacks only post
	 * Messages to handler.
	 */
	private void register(String username, String password, String email) {
		HttpPostTask thread = new HttpPostTask("user_new.php",
				DataTranslator.createResgisterPara(username, password, email),
				new HttpPostCallback() {
					public void onCompleted(String jsonStr) {
						Log.d("5UBaby", jsonStr);
						int uid = 0;
						uid = DataTranslator.extractRegistUID(jsonStr);
						Message msg = new Message();
						msg.what = 1;
						Bundle bundle = new Bundle();
						bundle.putInt("uid", uid);
						msg.setData(bundle);
						handler.sendMessage(msg);
					}

					public void onError(String ex) {
						Log.e("5UBaby", ex);
						Message msg = new Message();
						msg.what = -1;
						handler.sendMessage(msg);
					}
				});
		thread.start();
	}
	
	private boolean checkEmail(String email) {
		Pattern p = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");  
		Matcher m = p.matcher(email);
		return m.matches();
	}
}
