/*
 * Runs the splash screen, which checks the server for a newer app version and then moves on to the
 * next screen. When a network is up, onCreate starts checkVersion, whose callback hands its result
 * to handler as a message; otherwise startup goes straight to intiapp. The handler either shows
 * the update dialog or calls intiapp. Accepting the update runs enAsyncTask, which reuses a cached
 * package or downloads one, checks its signature and opens the installer. The fields versionNum,
 * versionUrl and file are shared by the callback, the handler and the task.
 */
package com.dr361.wubaby;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import com.dr361.wubaby.data.DataTranslator;
import com.dr361.wubaby.data.DownLoadService;
import com.dr361.wubaby.http.HttpPostCallback;
import com.dr361.wubaby.http.HttpPostTask;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity {
	static private final String TAG = "Init Activity";
	/**
	 * Created in onPreExecute and dismissed in onPostExecute of the download task.
	 */
	ProgressDialog pd;
	/**
	 * file1 is the cached path for the server version; file is the package handed to the
	 * installer, null until the download task sets it.
	 */
	File file, file1;
	String versionUrl = null; // 服务器端最新版本的URL
	String versionNum = null; // 服务器端最新版本的版本号

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this order is
		// required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.act_welcome);
		MobclickAgent.onError(this);
		// check version
		if (isInternet(this)) {
			checkVersion();
		} else {
			intiapp();
		}
	}

	/**
	 * Starts one of two one-second splash threads: home screen when licensed, otherwise the
	 * disclaimer. A Thread can be started only once, so each path must reach this at most once per
	 * instance.
	 */
	private void intiapp() {
		if (new UIHelper(this).isLicensed()) {
			welcomTh.start();
		} else {
			welcomThread.start();
		}
	}

	/**
	 * 检测网络是否连接
	 */
	static public boolean isInternet(Activity activity) {
		// Gives true only when an active network exists, reports itself connected and is in the
		// CONNECTED state; every other case falls through to false.
		boolean result = false;
		ConnectivityManager mConnectivity = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (mConnectivity != null) {
			NetworkInfo info = mConnectivity.getActiveNetworkInfo();
			if ((info != null) && (info.isConnected())) {
				if (info.getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return result;
	}

	/**
	 * Returns null when the package manager cannot find this app's own package.
	 */
	static public String getVersionName(Activity act) {
		String versioname = null;
		try {
			PackageInfo info = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
			versioname = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versioname;
	}

	/**
	 * Reads the archive's signatures and package name; an archive with no signatures or another
	 * package name fails at once. Otherwise Arrays.equals compares the installed and archive
	 * signature arrays element by element, so count and order must match.
	 */
	private boolean isSignedAsThisApp(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The response is expected to be JSON with "version" and "url" strings. A parse failure is
	 * handled as a failed request, so startup goes on without the update check.
	 */
	private void checkVersion() {
		// The callback does not touch views or dialogs; it passes the result to handler, which
		// runs on the activity's thread.
		HttpPostTask task = new HttpPostTask("edition.php", DataTranslator
				.createVersionPara(), new HttpPostCallback() {

			@Override
			public void onCompleted(String response) {
				Log.d("5UBaby", response);
				try {
					JSONObject version = new JSONObject(response);
					versionNum = version.getString("version");
					versionUrl = version.getString("url");
					
					Message msg = new Message();
					msg.what = 1;
					Bundle bundle = new Bundle();
					bundle.putString("versionNum", versionNum);
					bundle.putString("versionUrl", versionUrl);
					msg.setData(bundle);
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}

			}

			@Override
			public void onError(String error) {
				Log.e("5UBaby", error);
				Message msg = new Message();
				msg.what = -1;
				handler.sendMessage(msg);
			}

		});
		task.start();
	}

	public void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("发现新版本");
		builder.setMessage("发现新版本，新版本更稳定，能更好地为你服务,现在立即升级？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Startup waits while the download runs; it resumes only in onPostExecute.
				new enAsyncTask().execute("");
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Log.i(TAG, "用户取消");
				// Declining the update continues normal startup.
				intiapp();
			}
		});
		AlertDialog dialogue = builder.create();
		dialogue.show();

	}

	/**
	 * Created as a field, so it is bound to the looper of the thread that builds the activity.
	 * What == 1 compares the versions; -1, a failed check, goes on as if no update were found.
	 * Any difference from the installed version name offers the update, including an older
	 * server version.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Bundle b = msg.getData();
				versionNum = b.getString("versionNum");
				versionUrl = b.getString("versionUrl");
				if (!getVersionName(WelcomeActivity.this).equals(versionNum)) {
					if (versionNum != getVersionName(WelcomeActivity.this)) {
						showUpdateDialog();
					}
				} else {
					intiapp();
				}
			} else if (msg.what == -1) {
				intiapp();
			}
		}
	};

	/**
	 * Downloads the update package in the background while a spinner is shown.
	 */
	private class enAsyncTask extends AsyncTask<String, Integer, String> {

		/**
		 * A package that did not download or fails the signature check is not offered for
		 * install; startup continues as if the update had been declined.
		 */
		protected void onPostExecute(String result) {
			pd.dismiss();
			if (file == null || !isSignedAsThisApp(file)) {
				Log.e(TAG, "package not downloaded or does not match installed signature");
				intiapp();
				return;
			}
			// ACTION_VIEW with the package-archive MIME type hands the file to the system
			// installer, and the splash screen closes.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			startActivity(intent);
			WelcomeActivity.this.finish();
		};

		protected void onPreExecute() {
			Log.i(TAG, "调用下载方法");
			pd = new ProgressDialog(WelcomeActivity.this);
			pd.setMessage("正在下载中");
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.show();
			super.onPreExecute();
		};

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		};

		@Override
		protected String doInBackground(String... params) {
			try {
				// The cached name comes from the version number, e.g. version "2.1" gives
				// /sdcard/healthbaby2.1.apk, which is reused without downloading again.
				file1 = new File("/sdcard/healthbaby" + versionNum + ".apk");
				if (file1.exists()) {
					file = file1;
				} else {
					// Any exception here is only printed, so file keeps its earlier value and
					// onPostExecute treats a null file as a failed download.
					file = DownLoadService.getFile(versionUrl, versionNum);
					System.out.println(versionNum + "版本号与版本的url" + versionUrl);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

	}

	private Thread welcomThread = new Thread() {
		public void run() {
			try {
				sleep(1000);
				Intent intent = new Intent();
				intent.setClass(WelcomeActivity.this, DisclaimerActivity.class);
				startActivity(intent);
				WelcomeActivity.this.finish();
			} catch (Exception e) {
				Log.e("Welcome", "sleep exception", e);
			}
		}
	};
	/**
	 * Same one-second delay as welcomThread, but opens the home screen with SINGLE_TOP so an
	 * existing top instance is reused.
	 */
	private Thread welcomTh = new Thread() {
		public void run() {
			try {
				sleep(1000);
				Intent homeIntent = new Intent();
				homeIntent.setClass(WelcomeActivity.this, HomeActivity.class);
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(homeIntent);
				WelcomeActivity.this.finish();
			} catch (Exception e) {
				Log.e("Welcome", "sleep exception", e);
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
