/*
 * Runs the home dashboard. Navigation buttons open other screens, and a short list shows one of
 * three tabs: hot items and the user's questions, both fetched over HTTP, or favourites read from
 * a local SQLite table. switchTab records the selected tab in clickFlag and points the adapter's
 * list at that tab's cache, so the old data shows at once, then starts a refresh. Network replies
 * travel as Messages to the handler, which stores them in the tab's cache and redraws the list. A
 * reply is kept only if its tab is still selected when it arrives, and onResume reloads the
 * current tab every time the screen returns.
 */
package com.dr361.wubaby;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dr361.wubaby.data.DataTranslator;
import com.dr361.wubaby.data.Question;
import com.dr361.wubaby.data.WuBabySQLHelper;
import com.dr361.wubaby.http.HttpPostCallback;
import com.dr361.wubaby.http.HttpPostTask;
import com.calnera.api.EnhancedAgent;
import com.calnera.api.stat.IUncaughtExceptionHandler;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;

public class HomeActivity extends Activity implements
		IUncaughtExceptionHandler {
	private ImageButton btnSearch;
	private EditText keyword;
	private Button btnHotData;
	private Button btnQueAws;
	private Button btnFavorite;
	private Button abouttest1;
	private Button btnWenda;
	private Button btnDoctor;

	/**
	 * Selected tab: 1 hot, 2 my questions, 3 favourites. Fetch callbacks and the handler compare
	 * against it to drop replies for a tab the user has left.
	 */
	private int clickFlag = 1;
	/**
	 * Visible list rows including the trailing "more" row. It is set from the screen height in
	 * onCreate.
	 */
	private int viewNum = 3;
	private ListView listView;
	/**
	 * The list the adapter reads. It is reassigned to point at questions1, questions2 or
	 * questions3 rather than copied into.
	 */
	private ArrayList<Question> questions = new ArrayList<Question>();
	private ListItemAdapter adapter;
	private UIHelper helper;
	private Button btnBaodian;
	/**
	 * Progress bar of the most recently built "more" row, shown when that row is tapped.
	 */
	private ProgressBar more_progress;
	/**
	 * Created in a field initializer, so it runs on the thread that builds the activity. That lets
	 * background fetch callbacks update the adapter safely by posting here.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				// The reply is applied here, on the main thread, and shown only if its tab still is.
				questions1 = (ArrayList<Question>) msg.obj;
				if (clickFlag == 1)
					questions = questions1;
				adapter.notifyDataSetChanged();
				helper.dismissProgress();
				Log.i("5UBaby", "adapter has been changed1 clickFlag:"
						+ clickFlag);
				break;
			case 2:
				questions2 = (ArrayList<Question>) msg.obj;
				if (clickFlag == 2)
					questions = questions2;
				adapter.notifyDataSetChanged();
				helper.dismissProgress();
				Log.i("5UBaby", "adapter has been changed2 clickFlag:"
						+ clickFlag);
				break;
			// fetchFavorite has already replaced questions3 and the list switchTab assigned, so
			// only a redraw is needed.
			case 3:
				adapter.notifyDataSetChanged();
				helper.dismissProgress();
				Log.i("5UBaby", "adapter has been changed3 clickFlag:"
						+ clickFlag);
				break;

			// -1 and -2 come from the hot-list and my-questions error callbacks. Every
			// non-positive code only dismisses the progress dialog and leaves the cached list as
			// it was.
			case -1:
				helper.dismissProgress();
				break;
			case -2:
				helper.dismissProgress();
				break;
			case -3:
				helper.dismissProgress();
				break;
			default:
				helper.dismissProgress();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EnhancedAgent.init(HomeActivity.this);
		MobclickAgent.onError(HomeActivity.this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.act_dashboard);
		helper = new UIHelper(HomeActivity.this);
		// Read once at creation; fetchFavorite puts it into its SQL query. Logging out restarts
		// this activity, so it is read again then.
		the_uid = String.valueOf(helper.getUser().getUID());
		abouttest1 = (Button) findViewById(R.id.abouttest1);
		// The same button means sign in when logged out and opens the about menu when logged in;
		// AboutClickListener checks the login state again on each tap.
		if (!helper.isLogin()) {
			abouttest1.setBackgroundResource(R.drawable.button_login_test2);
		} else {
			abouttest1.setBackgroundResource(R.drawable.button_about_test1);
		}
		abouttest1.setOnClickListener(new AboutClickListener());
		ask_question_test1btn = (Button) findViewById(R.id.ask_question_test1);
		ask_question_test1btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent askIntent = new Intent(HomeActivity.this,
						WriteQuestionActivity.class);
				startActivity(askIntent);
			}
		});

		btnWenda = (Button) findViewById(R.id.btn_wenda);
		btnWenda.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browse = new Intent();
				browse.setClass(HomeActivity.this,
						CategaryQuestionsBrowseActivity.class);
				browse.setAction("fetch_qa");
				startActivity(browse);
			}
		});
		btnBaodian = (Button) findViewById(R.id.btn_baodian);
		btnBaodian.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browse = new Intent();
				browse.setClass(HomeActivity.this, CategaryBrowseActivity.class);
				browse.setAction("fetch_baodian");
				startActivity(browse);
			}
		});
		keyword = (EditText) findViewById(R.id.keyword);
		btnSearch = (ImageButton) findViewById(R.id.search);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A keyword that is empty after trimming only shows a toast. Otherwise the
				// untrimmed text is passed as the "keyword" extra.
				if (keyword.getText().toString().trim().length() == 0) {
					keyword.requestFocus();
					helper.showToast(R.string.keyword_is_null);
				} else {
					Intent search = new Intent();
					search.setClass(HomeActivity.this,
							QuestionBrowseActivity.class);
					search.setAction("search_all");
					search.putExtra("keyword", keyword.getText().toString());
					startActivity(search);
				}
			}
		});
		btnDoctor = (Button) findViewById(R.id.doctor);
		btnDoctor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent doctor = new Intent();
				doctor.setClass(HomeActivity.this, DoctorListActivity.class);
				startActivity(doctor);
			}
		});

		btnHotData = (Button) findViewById(R.id.hot_data);
		btnHotData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnHotData.setBackgroundResource(R.drawable.redianzixun_1);
				btnQueAws.setBackgroundResource(R.drawable.my_question_2);
				btnFavorite.setBackgroundResource(R.drawable.my_favorit_2);
				switchTab(1);
			}
		});
		btnQueAws = (Button) findViewById(R.id.que_aws);
		btnQueAws.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tabs 2 and 3 depend on the signed-in user, so they need a login; the hot tab
				// does not.
				if (!helper.isLogin()) {
					helper.showToast(R.string.login_please);
				} else {
					btnQueAws.setBackgroundResource(R.drawable.my_question);
					btnHotData
							.setBackgroundResource(R.drawable.redianzixun_2);
					btnFavorite.setBackgroundResource(R.drawable.my_favorit_2);
					switchTab(2);
				}
			}
		});
		btnFavorite = (Button) findViewById(R.id.favorate);
		btnFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!helper.isLogin()) {
					helper.showToast(R.string.login_please);
				} else {
					btnFavorite.setBackgroundResource(R.drawable.my_favorit);
					btnHotData
							.setBackgroundResource(R.drawable.redianzixun_2);
					btnQueAws
							.setBackgroundResource(R.drawable.my_question_2);
					switchTab(3);
				}
			}
		});
		listView = (ListView) findViewById(R.id.list_view);
		listView.setCacheColorHint(0);
		adapter = new ListItemAdapter();
		listView.setAdapter(adapter);
		// number of list rows depends on the screen height
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Log.e("5UBaby", "on Create ,window height:" + dm.heightPixels + "window width:" + dm.widthPixels);
		int windowHeight = dm.heightPixels;
		// Worked example: a 480 px high screen gives 3 rows, 540 px gives 5, and 800 px falls
		// through to the fifth test and gives 7.
		if (windowHeight <= 480) viewNum = 3;
		else if (windowHeight <= 533) viewNum = 4;
		else if (windowHeight <= 569) viewNum = 5;
		else if (windowHeight <= 604) viewNum = 6;
		else if (windowHeight <= 5640) viewNum = 7;
		else viewNum = 8;

		// data itself is loaded in onResume
		if (this.helper.isNetWorkConnected()) {
			helper.showProgressDialog();
		} else
			helper.showToast(R.string.connect_error);

	}

	/**
	 * Sets clickFlag before showing the cached list and starting the refresh, because the
	 * callbacks test clickFlag to decide whether their reply still applies.
	 */
	public void switchTab(int id) {
		Log.i("5UBaby", "click tab id:" + id);
		this.clickFlag = id;
		Log.i("5UBaby", "start to feth data ,clickFlag:" + clickFlag);
		switch (id) {
		case 1:
			questions = questions1;
			adapter.notifyDataSetChanged();
			fetchHotData();
			break;
		case 2:
			questions = questions2;
			adapter.notifyDataSetChanged();
			fetchMyQuestions();
			break;
		case 3:
			questions = questions3;
			adapter.notifyDataSetChanged();
			// fetchFavorite runs synchronously. Since clickFlag is already 3, it also stores the
			// new list in questions3 and posts message 3, so questions and questions3 end up as
			// the same fresh list.
			questions = fetchFavorite();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(
			Menu menu) {
		helper.createMenu(menu);
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 软键盘始终隐藏
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void onResume() {
		// Each return to this screen, for example from a detail page, refreshes whichever tab was
		// last selected. The first load also happens here, since clickFlag starts at 1.
		MobclickAgent.onResume(this);
		super.onResume();
		if (clickFlag == 1) {
			Log.e("5UBaby", "on Resume:fetch hot data");
			switchTab(1);
		} else if (clickFlag == 2) {
			Log.e("5UBaby", "on Resume:fetch my Questions");
			switchTab(2);
		} else if (clickFlag == 3) {
			Log.e("5UBaby", "on Resume:fetch my Favorite");
			switchTab(3);
		}
		EnhancedAgent.onResume(HomeActivity.this);
		Log.e("5UBaby", "on Resume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		EnhancedAgent.onPause(HomeActivity.this);
		MobclickAgent.onPause(HomeActivity.this);
	}

	@Override
	public void doUncaughtException(Thread arg0, Throwable arg1) {
		CustomExceptionHandler customExceptionHandler = new CustomExceptionHandler();
		EnhancedAgent.registerForCrashHandler(customExceptionHandler);
	}

	/**
	 * With no network connection nothing is requested and no message reaches the handler.
	 */
	private void fetchHotData() {
		if (new UIHelper(this).isNetWorkConnected()) {
			HttpPostTask task = new HttpPostTask("public_new.php",
					DataTranslator.createHotListPara(1, 4),
					new HttpPostCallback() {
						public void onCompleted(String response) {
							Log.d("5UBaby", response);
							Log.e("5UBaby", "finish fetchHotData,clickFlag:"
									+ clickFlag);
							// If the user switched tabs while the request ran, the reply is
							// discarded and questions1 keeps its old contents.
							if (clickFlag == 1) {
								Message msg = new Message();
								msg.what = 1;
								msg.obj = DataTranslator
										.extractQuestionData(response);
								HomeActivity.this.handler.sendMessage(msg);
							}
						}

						// Any request failure is reported as -1, whatever the current tab.
						public void onError(String error) {
							Message msg = new Message();
							msg.what = -1;
							HomeActivity.this.handler.sendMessage(msg);
						}
					});
			task.start();
		}
	}

	private void fetchMyQuestions() {
		if (new UIHelper(this).isNetWorkConnected()) {
			HttpPostTask task = new HttpPostTask("QA_new.php",
					DataTranslator.createMyQuestionsPara(helper.getUser(), 1, 5),
					new HttpPostCallback() {
						public void onCompleted(String response) {
							Log.d("5UBaby", response);
							Log.e("5UBaby",
									"finish fetchMyQuestions,clickFlag:"
											+ clickFlag);
							if (clickFlag == 2) {
								Message msg = new Message();
								msg.what = 2;
								// Parsing needs the current user as well as the response text.
								msg.obj = DataTranslator.extractMyQuestionData(
										response, helper.getUser());
								HomeActivity.this.handler.sendMessage(msg);
							}
						}

						public void onError(String error) {
							Message msg = new Message();
							msg.what = -2;
							HomeActivity.this.handler.sendMessage(msg);
						}
					});
			task.start();
		}
	}

	private ArrayList<Question> fetchFavorite() {
		Log.e("5UBaby", " fetch Favorite");
		// Reads every row of myfavourite whose uid column equals the_uid and maps each row's
		// columns onto a new Question.
		SQLiteOpenHelper myHelper = new WuBabySQLHelper(this, null, 1);
		SQLiteDatabase db = myHelper.getReadableDatabase();
		Cursor c = db.rawQuery("select * from myfavourite where uid="
				+ this.the_uid, null);
		ArrayList<Question> favorites = new ArrayList<Question>();
		while (c.moveToNext()) {
			Question question = new Question();
			question.setUid(c.getInt(c.getColumnIndex("que_uid")));
			Log.d("5UBaby",
					"question's uid:" + c.getInt(c.getColumnIndex("que_uid")));
			question.setQid(c.getInt(c.getColumnIndex("qid")));
			question.setSubject(c.getString(c.getColumnIndex("title")));
			question.setBid(c.getInt(c.getColumnIndex("bid")));
			question.setCotent(c.getString(c.getColumnIndex("content")));
			favorites.add(question);
		}

		// 将favorites中反向存入favorites2
		ArrayList<Question> favorites2 = new ArrayList<Question>();
		// Reverses the query order, so rows read as A, B, C are shown as C, B, A. An empty result
		// gives an empty list.
		if (favorites != null && favorites.size() >= 1) {
			for (int i = favorites.size() - 1; i >= 0; i--) {
				favorites2.add(favorites.get(i));
			}
		}

		c.close();
		db.close();
		Log.e("5UBaby", "finish fetchFavorite,clickFlag:" + clickFlag);
		// The returned list is used by switchTab either way. The cache update and message happen
		// only while the favourites tab is selected.
		if (clickFlag == 3) {
			questions3 = favorites2;
			Message msg = new Message();
			msg.what = 3;
			this.handler.sendMessage(msg);
			Log.e("5UBaby", " end fetch Favorite");
		}
		return favorites2;
	}

	private void viewDetail(int position) {
		Log.i("5UBaby", "view Detail:" + position);
		Intent intent = new Intent();
		// position is always below getCount, which never exceeds questions.size().
		Question question = questions.get(position);
		intent.putExtra("question", question);
		intent.putExtra("doc_uid", question.getUid());
		// The "type" extra tells the detail screen which tab the question came from; an unexpected
		// clickFlag sends no type.
		if (clickFlag == 1)
			intent.putExtra("type", "hot_list");
		else if (clickFlag == 2)
			intent.putExtra("type", "my_questions");
		else if (clickFlag == 3)
			intent.putExtra("type", "my_favorites");
		Log.e("5UBaby", "UID:" + question.getUid());
		intent.setClass(this, QuestionDetailActivity.class);
		startActivity(intent);
	}

	private void viewMore() {
		Intent intent = new Intent();
		// The "more" row always opens MyFavoriteActivity; only the "type" extra, chosen from
		// clickFlag, differs between tabs.
		intent.setClass(this, MyFavoriteActivity.class);

		if (clickFlag == 1)
			intent.putExtra("type", "hot_list");
		else if (clickFlag == 2)
			intent.putExtra("type", "my_questions");
		else if (clickFlag == 3)
			intent.putExtra("type", "my_favorites");
		startActivity(intent);
	}

	/**
	 * Shows at most viewNum rows from questions. Ordinary rows open the detail screen, and the
	 * last slot becomes a "more" row once the list fills every slot.
	 */
	class ListItemAdapter extends BaseAdapter {

		public ListItemAdapter() {
		}

		@Override
		public int getCount() {
			// min(size, viewNum). For example, 10 questions with viewNum 4 give 4 rows, and 2
			// questions give 2 rows.
			return (questions.size() <= viewNum ? questions.size() : viewNum);
		}

		@Override
		public Object getItem(int position) {

			return questions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return questions.get(position).getQid();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Rows before the last slot show a question. With viewNum 4 and 10 questions, rows 0
			// to 2 are questions and row 3 is the "more" link. With only 2 questions the "more"
			// row is never reached.
			if (position < viewNum - 1) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.act_dashboard_list,
						null);
				ImageView icon = (ImageView) convertView
						.findViewById(R.id.item_icon);
				TextView title = (TextView) convertView
						.findViewById(R.id.item_title);
				// Guards against a position beyond the list; such a row is inflated but left blank
				// and not clickable.
				if (questions.size() > position) {
					// A qid of 0 marks an entry shown with the baodian icon instead of the
					// question icon.
					if (questions.get(position).getQid() != 0)
						icon.setBackgroundResource(R.drawable.quesion_icon);
					else
						icon.setBackgroundResource(R.drawable.baodian_icon);
					title.setText(questions.get(position).getSubject());

					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							viewDetail(position);
						}
					});
				}
			} else if (position == viewNum - 1) {
				// last row links to the full list
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_progress_home,
						null);
				ImageView icon = (ImageView) convertView
						.findViewById(R.id.item_icon);
				// The "more" icon matches the tab: the baodian icon for hot and favourites, the
				// question icon for my questions.
				if (clickFlag == 1 || clickFlag == 3)
					icon.setBackgroundResource(R.drawable.baodian_icon);
				else
					icon.setBackgroundResource(R.drawable.quesion_icon);
				more_progress = (ProgressBar) convertView
						.findViewById(R.id.progress);
				more_progress.setDrawingCacheBackgroundColor(getResources().getColor(R.color.black));

				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stored in a field, so this shows the bar of the last "more" row built.
						more_progress.setVisibility(ProgressBar.VISIBLE);
						viewMore();
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Handles both the list items and the negative button. Item taps deliver the indexes 0 to 2 of
	 * the choices array, and the negative button delivers BUTTON_NEGATIVE.
	 */
	DialogInterface.OnClickListener onselect = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0: {
				// about us
				Intent aboutactivity = new Intent(HomeActivity.this,
						AboutActivity.class);
				startActivity(aboutactivity);
				break;
			}
			case 1: {
				// disclaimer
				Intent outOfLayer = new Intent(HomeActivity.this,
						AboutDisclaimerActivity.class);
				startActivity(outOfLayer);
				break;
			}
			case 2: {
				// logout
				SharedPreferences sp = getApplicationContext()
						.getSharedPreferences("5ubaby", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.clear();
				editor.commit();

				helper.showToast(R.string.login_out);
				// Restarts this activity with CLEAR_TOP, so onCreate runs again and picks up the
				// logged-out state for the button art and the_uid.
				Intent intent = new Intent();
				intent.setClass(HomeActivity.this, HomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			}
			case DialogInterface.BUTTON_NEGATIVE: {
				dialog.cancel();
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Logged out, it opens sign-in. Logged in, it shows a dialog titled with the user's name that
	 * lists about, disclaimer and logout, handled by onselect.
	 */
	private class AboutClickListener implements View.OnClickListener {

		public void onClick(View v) {
			if (!helper.isLogin()) {
				Intent signinIntent = new Intent(HomeActivity.this,
						SignInActivity.class);
				startActivity(signinIntent);
			} else {
				// The order of these labels must match cases 0, 1 and 2 in onselect.
				String[] choices = { "关于我们", "免责条例", "注销登录" };

				AlertDialog dialog = new AlertDialog.Builder(HomeActivity.this)
						.setIcon(android.R.drawable.btn_star)
						.setTitle(
								helper.getUser().getUserName())
						.setItems(choices, onselect)
						.setNegativeButton("取消", onselect).create();
				dialog.show();
			}
		}

	}

	/**
	 * Opens the question-writing screen; login is not checked here.
	 */
	private Button ask_question_test1btn;
	/**
	 * Per-tab caches that switchTab shows immediately while a refresh runs.
	 */
	private ArrayList<Question> questions1 = new ArrayList<Question>();
	private ArrayList<Question> questions2 = new ArrayList<Question>();
	private ArrayList<Question> questions3 = new ArrayList<Question>();
	/**
	 * Set in onCreate from the current user's UID and used as-is in the favourites query.
	 */
	private String the_uid = null;
}
