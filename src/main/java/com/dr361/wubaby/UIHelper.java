/*
 * Holds UI helpers that several screens share, built around one SharedPreferences file named
 * "5ubaby". A "uid" above zero there counts as logged in, and the saved name, password and score
 * sit beside it. The createMenu overloads build an options menu whose ask and sign-in/sign-out
 * entries depend on that uid, and the sign-out listener clears the whole file. The class also
 * provides toasts, a single cancelable progress dialog, a relative-time formatter, a network check
 * and a separate "PREF_LICENSE" flag. Every method works through the Context given at
 * construction, so dialogs need a context that can show windows.
 */
package com.dr361.wubaby;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.dr361.wubaby.data.DataTranslator;
import com.dr361.wubaby.data.User;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UIHelper {

	private Context context;
	/**
	 * Item id of the ask entry from the most recent createMenu call, which createMenu(menu, true)
	 * uses to remove it.
	 */
	private int askid;
	/**
	 * Only the latest progress dialog is kept. Showing another replaces the reference, and
	 * dismissProgress closes only that one.
	 */
	private ProgressDialog dialog;
	
	public UIHelper(Context ctx) {
		context = ctx;
	}
	
	/**
	 * With isAsk true, the ask item that createMenu(menu) just added is removed again by the id it
	 * stored.
	 */
	public void createMenu(Menu menu, boolean isAsk) {
		createMenu(menu);
		if (isAsk)
			menu.removeItem(askid);
	}

	public void createMenu(Menu menu) {
		// The sign-in/sign-out choice reads uid once, when the menu is built. The ask item instead
		// calls isLogin each time it is clicked.
		SharedPreferences pref = context.getSharedPreferences("5ubaby",
				Context.MODE_PRIVATE);

		MenuItem item = menu.add(R.string.menu_about);
		item.setIcon(R.drawable.icon_about);
		Intent aboutIntent = new Intent(context, AboutActivity.class);
		item.setIntent(aboutIntent);

		// Passing R.string.app_ask as the item id gives the ask entry a fixed id that removeItem
		// can target. Items added with a title only get id 0.
		MenuItem askItem = menu.add(Menu.NONE, R.string.app_ask, Menu.NONE, R.string.app_ask);
		askItem.setIcon(R.drawable.btn_ask);
		askItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (!isLogin()) {
					showToast(R.string.login_please);
				} else {
					Intent askIntent = new Intent(context, WriteQuestionActivity.class);
					context.startActivity(askIntent);
				}
				return true;
			}
		});
		askid = askItem.getItemId();
		
		MenuItem feedbackItem = menu.add(R.string.menu_feedback);
		feedbackItem.setIcon(R.drawable.icon_feedback);
		Intent feedbackIntent = new Intent(context, FeedbackActivity.class);
		feedbackItem.setIntent(feedbackIntent);
		
		int uid = pref.getInt("uid", 0);
		// A missing or non-positive uid shows sign-in, which opens SignInActivity. Otherwise
		// sign-out shows a confirmation first.
		if (uid <= 0) {
			MenuItem loginItem = menu.add(R.string.signin);
			loginItem.setIcon(R.drawable.icon_login);
			Intent loginIntent = new Intent(context, SignInActivity.class);
			loginItem.setIntent(loginIntent);
		} else {
			MenuItem loginItem = menu.add(R.string.signout);
			loginItem.setIcon(R.drawable.icon_login);
			loginItem.setOnMenuItemClickListener(new MyMenuItemClickListener());
		}
	}
	
	/**
	 * Builds the same menu as createMenu(Menu), except that the ask item passes to_uid to
	 * WriteQuestionActivity and is added without an explicit item id.
	 */
	public void createMenu(Menu menu, final int to_uid) {
		SharedPreferences pref = context.getSharedPreferences("5ubaby",
				Context.MODE_PRIVATE);

		MenuItem item = menu.add(R.string.menu_about);
		item.setIcon(R.drawable.icon_about);
		Intent aboutIntent = new Intent(context, AboutActivity.class);
		item.setIntent(aboutIntent);

		MenuItem askItem = menu.add(R.string.app_ask);
		askItem.setIcon(R.drawable.btn_ask);
		askItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (!isLogin()) {
					showToast(R.string.login_please);
				} else {
					Intent askIntent = new Intent(context, WriteQuestionActivity.class);
					askIntent.putExtra("to_uid", to_uid);
					context.startActivity(askIntent);
				}
				return true;
			}
		});
		askid = askItem.getItemId();
		
		MenuItem feedbackItem = menu.add(R.string.menu_feedback);
		feedbackItem.setIcon(R.drawable.icon_feedback);
		Intent feedbackIntent = new Intent(context, FeedbackActivity.class);
		feedbackItem.setIntent(feedbackIntent);

		int uid = pref.getInt("uid", 0);
		if (uid <= 0) {
			MenuItem loginItem = menu.add(R.string.signin);
			loginItem.setIcon(R.drawable.icon_login);
			Intent loginIntent = new Intent(context, SignInActivity.class);
			loginItem.setIntent(loginIntent);
		} else {
			MenuItem loginItem = menu.add(R.string.signout);
			loginItem.setIcon(R.drawable.icon_login);
			loginItem.setOnMenuItemClickListener(new MyMenuItemClickListener());
		}
	}

	/**
	 * Asks for confirmation before signing out. The positive button removes every key in "5ubaby"
	 * (uid, name, password, score), then starts HomeActivity with CLEAR_TOP so the screens above
	 * it are closed.
	 */
	public class MyMenuItemClickListener implements
			android.view.MenuItem.OnMenuItemClickListener {

		public boolean onMenuItemClick(MenuItem item) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("注销");
			builder.setMessage("确定要注销当前用户吗?");
			builder.setPositiveButton("注销",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int i) {
							SharedPreferences pref = context
									.getSharedPreferences(
											"5ubaby",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor ed = pref.edit();
							ed.clear();
							// commit writes synchronously, so the cleared file is in place before
							// HomeActivity starts and reads it.
							ed.commit();
							showToast(R.string.login_out);

							Intent intent = new Intent();
							intent.setClass(context, HomeActivity.class);
							intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							context.startActivity(intent);
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int i) {
							dialogInterface.cancel();
						}
					});
			builder.show();
			return true;
		}
	}

	/**
	 * Mode 0 is MODE_PRIVATE. A missing uid defaults to 0 and counts as logged out.
	 */
	public boolean isLogin() {
		SharedPreferences pref = context.getSharedPreferences(
				"5ubaby", 0);
		int uid = pref.getInt("uid", 0);
		if (uid > 0)
			return true;
		return false;
	}

	/**
	 * When logged out, returns a new User with its default fields. When logged in, the stored
	 * password is read and then replaced by DataTranslator.toMd5 of it, so the caller gets the
	 * hash, not the stored text.
	 */
	public User getUser() {
		User user = new User();
		if (isLogin()) {
			SharedPreferences pref = context.getSharedPreferences(
					"5ubaby", 0);
			user.setUID(pref.getInt("uid", 0));
			user.setUserName(pref.getString("username", ""));
			user.setPassword(pref.getString("password", ""));
			// MD5加密
			String md5 = DataTranslator.toMd5(user.getPassword());
			user.setPassword(md5);
		}
		return user;
	}

    public void showToast(int resid) {
        Toast toast = Toast.makeText(context, resid, Toast.LENGTH_SHORT);
        // Centers the short toast on the screen instead of the default bottom position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void showProgressDialog() {
    	dialog = ProgressDialog.show(context, "", context.getResources()
                .getText(R.string.loading), true);
        dialog.setCancelable(true);
    }
    
    /**
     * string is a string resource id for the message text.
     */
    public void showProgressDialog(int string) {
        dialog = ProgressDialog.show(context, "", context.getResources()
                .getText(string), true);
        dialog.setCancelable(true);
    }
    
    public void dismissProgress() {
    	if (dialog != null) {
    		dialog.dismiss();
    	}
    }
    
	/**
	 * Overwrites name, password and uid, and leaves score and any other keys as they were. commit
	 * finishes before the method returns.
	 */
	public void saveRegisterData(String username, String password, int uid) {
		SharedPreferences pref = context.getSharedPreferences("5ubaby",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putString("username", username);
		ed.putString("password", password);
		ed.putInt("uid", uid);
		ed.commit();
	}
	
	/**
	 * Writes back whatever the User holds, together with score. A User taken from getUser carries
	 * the hashed password, so that value is what lands in "password".
	 */
	public void saveUmoney(User user, int score) {
		SharedPreferences pref = context.getSharedPreferences("5ubaby",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putString("username", user.getUserName());
		ed.putString("password", user.getPassword());
		ed.putInt("uid", user.getUID());
		ed.putInt("score", score);
		ed.commit();
	}
	
	/**
	 * Returns 0 when logged out, even if a score is still stored.
	 */
	public int getUmoney() {
		int score = 0;
		if (isLogin()) {
			SharedPreferences pref = context.getSharedPreferences("5ubaby",
					Context.MODE_PRIVATE);
			score = pref.getInt("score", 0);
		}
		return score;
	}
	
	/**
	 * timeline is Unix time in seconds as a decimal string. days is whole days, while hours and
	 * minutes are remainders. For example, delta 90000 gives days 1, hours 25-24=1 and minutes
	 * 1500-1440-60=0, so the days form with "1" is used. Four or more days prints yyyy-MM-dd in
	 * the default time zone. A non-positive delta falls to the last branch, and a non-numeric
	 * string is logged and yields "".
	 */
	public String getTimeDesc(String timeline) {
		String desc = "";
		if (timeline == null || timeline.length() == 0)
			return desc;
		
		try {
			long ts = Long.valueOf(timeline);
			long now = System.currentTimeMillis() / 1000L;
			
			long delta = now - ts;
			long days = delta / 86400L;
			long hours = delta / 3600L - days * 24;
			long minutes = delta / 60L - days * 24 * 60 - hours * 60;
			
			if (days > 0) {
				if (days > 3) {
					Date date = new Date();
					date.setTime(ts * 1000L);
					desc = new SimpleDateFormat("yyyy-MM-dd").format(date).toString();
				} else {
					desc = days + "天前";
				}
			} else if (hours > 0) {
				desc = hours + "小时前";
			} else if (minutes > 0) {
				desc = minutes + "分钟前";
			} else {
				desc = "刚刚";
			}
		} catch (Exception ex) {
			Log.e("5UBaby", "time error", ex);
		}
			
		return desc;
	}
	
	/**
	 * Writes a fixed value that isLicensed compares against, so the two constants must stay
	 * identical.
	 */
	public void saveLicenseData() {
		SharedPreferences pref = context.getSharedPreferences("PREF_LICENSE",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edt = pref.edit();
		edt.putInt("LICENSE_UID", 8536241);
		edt.commit();
	} 
	
	public boolean isLicensed() {
		SharedPreferences pref = context.getSharedPreferences("PREF_LICENSE",
				Context.MODE_PRIVATE);
		int uid = pref.getInt("LICENSE_UID", 0);
		return uid == 8536241;
	}
	
	/**
	 * Returns false when there is no active network. Otherwise it returns what isAvailable reports
	 * for the active network.
	 */
	public boolean isNetWorkConnected() {
		boolean netSataus = false;  
        ConnectivityManager connect = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        if(connect.getActiveNetworkInfo() != null) {  
        	netSataus = connect.getActiveNetworkInfo().isAvailable();  
        }   
        return netSataus;
	}
}
