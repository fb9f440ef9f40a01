/*
 * Runs the login screen. The login button posts the typed name and password to "user_new.php" on a
 * worker thread, and the register button opens RegistDialog through the managed-dialog API. The
 * HTTP callback puts the uid from extractLoginResponse into a Message for handler. On uid > 0 the
 * handler saves the credentials via UIHelper, starts HomeActivity and finishes this activity;
 * otherwise it restores the login button, focuses a field and shows the error. onResume and
 * onPause report to MobclickAgent in pairs.
 */
package com.dr361.wubaby;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.dr361.wubaby.data.CommonData;
import com.dr361.wubaby.data.DataTranslator;
import com.dr361.wubaby.http.HttpPostCallback;
import com.dr361.wubaby.http.HttpPostTask;
import com.mobclick.android.MobclickAgent;

public class SignInActivity extends Activity {

    private EditText username;
    private EditText password;
    private Button btnLogin;
    private Button btnRegister;
    private UIHelper helper;
    /**
     * The id passed to showDialog and matched in onCreateDialog.
     */
    private final int REGISTER_DIALOG = 1;

    /**
     * Restores the register button's normal background. The message is sent in the same click that
     * shows the dialog, so the pressed look lasts only until the looper handles it just after the
     * click returns. It acts only on what 9.
     */
    Handler sleepHandle=new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==9){
                btnRegister.setBackgroundResource(R.drawable.button_bg_1);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);
        helper = new UIHelper(this);
        username = (EditText) findViewById(R.id.login_account);
        password = (EditText) findViewById(R.id.login_password);

        btnLogin = (Button) findViewById(R.id.btnlogin);
        btnLogin.setText("登录");
        btnLogin.setBackgroundResource(R.drawable.denglu_1);
        btnLogin.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                btnLogin.setBackgroundResource(R.drawable.denglu_2);
                // Values are sent as typed, untrimmed and with no local checks, so empty input
                // still reaches the server and its reply decides the message.
                login(username.getText().toString(), password.getText().toString());
            }
        });

        btnRegister = (Button) findViewById(R.id.btnregister);
        btnRegister.setText("注册");
        btnRegister.setBackgroundResource(R.drawable.button_bg_1);

        btnRegister.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                btnRegister.setBackgroundResource(R.drawable.button_bg_2);
                // showDialog calls onCreateDialog only the first time for this id. Later calls
                // show the same RegistDialog again, so its fields keep earlier input.
                showDialog(REGISTER_DIALOG);
                Message ms=new Message();
                ms.what=9;
                sleepHandle.sendMessage(ms);
            }
        });
    }

    /**
     * Follows the same message contract as RegistDialog's handler: what 1 carries a "uid" in the
     * data Bundle, and -1 marks a transport error.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int resid;
            if (msg.what == 1) {
                Bundle bundle = msg.getData();
                int uid = bundle.getInt("uid");
                if (uid > 0) {
                    resid = R.string.login_successed;
                    helper.showToast(resid);
                    // Reads the fields again at reply time, untrimmed, which matches what login
                    // sent if they were not edited meanwhile.
                    helper.saveRegisterData(username.getText().toString(), password.getText().toString(), uid);
                    Intent intent = new Intent();
                    intent.setClass(SignInActivity.this, HomeActivity.class);
                    intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    SignInActivity.this.startActivity(intent);
                    // finish() removes this screen, so Back from HomeActivity does not return to
                    // the login form.
                    SignInActivity.this.finish();
                    return;
                }
                // Only two login codes are told apart. Any other non-positive uid gets the generic
                // unknown-error text and focuses the name field.
                switch (uid) {
                    case CommonData.LOGIN_USER_NOT_EXIST:
                        resid = R.string.login_user_not_exist;
                        username.requestFocus();
                        btnLogin.setBackgroundResource(R.drawable.denglu_1);
                        break;
                    case CommonData.LOGIN_PASSWORD_ERROR:
                        resid = R.string.login_password_error;
                        password.requestFocus();
                        btnLogin.setBackgroundResource(R.drawable.denglu_1);
                        break;
                    default:
                {
                    resid = R.string.reg_unknow_error;
                    username.requestFocus();
                    btnLogin.setBackgroundResource(R.drawable.denglu_1);
                }
                }
            } else {
                btnLogin.setBackgroundResource(R.drawable.denglu_1);
                resid = R.string.exception_io;
            }
            helper.showToast(resid);
        }
    };

    private void login(String username, String pwd) {
        // The third argument "0" is passed unchanged to createLoginPara. The callbacks run off the
        // UI thread and only post Messages.
        HttpPostTask thread = new HttpPostTask("user_new.php", DataTranslator.createLoginPara(username, pwd, "0"), new HttpPostCallback() {
            public void onCompleted(String jsonStr) {
                Log.d("5UBaby", jsonStr);
                int uid = 0;
                uid = DataTranslator.extractLoginResponse(jsonStr);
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

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case REGISTER_DIALOG:
                dialog = new RegistDialog(SignInActivity.this);
                break;
            case 2:
                dialog = new Dialog(SignInActivity.this);
                break;
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // MobclickAgent.onResume here and onPause below are called as a pair for every visible
        // period of the activity.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
