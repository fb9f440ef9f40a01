/*
 * Shows a form for writing a question and posts it to the server. onCreate starts two requests at
 * once: fetchScore for the user's score and fetchDir for the category tree. Each request callback
 * reports back only through handler messages (what -1 failure, 1 categories, 2 post result, 4
 * score), so views change only on the activity's thread. The category button opens a dialog of
 * top-level categories; picking one stores its id in selected_category. The post button checks
 * login, title length, content length, category and the disclaimer box before postQuestion sends
 * the question.
 */
package com.dr361.wubaby;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dr361.wubaby.data.Category;
import com.dr361.wubaby.data.CategoryData;
import com.dr361.wubaby.data.CommonData;
import com.dr361.wubaby.data.DataTranslator;
import com.dr361.wubaby.data.Question;
import com.dr361.wubaby.http.HttpPostCallback;
import com.dr361.wubaby.http.HttpPostTask;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WriteQuestionActivity extends Activity implements ExpandableListView.OnGroupClickListener,
		ExpandableListView.OnChildClickListener {
	private EditText title = null;
	private EditText content = null;
	private Button category = null;
	private Button post = null;
	private CheckBox isAnonymous = null;
	private CheckBox isToDoctor = null;
	private Button cancel = null;
	private TextView bSure2 = null;
	private CheckBox bSure = null;
	private UIHelper helper = null;
	/**
	 * Top-level categories, each holding its level-two children; filled only by the handler when
	 * the category request succeeds.
	 */
	private ArrayList<CategoryData> data;
	private TextView myscore;
	/**
	 * Written by the score callback and read by the handler when it gets what == 4.
	 */
	private int score = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.act_question_write);
		Button write_question_back2 = (Button) findViewById(R.id.write_question_back2);
		write_question_back2.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		// Must be built before fetchScore, which reads helper.getUser() to build the request.
		helper = new UIHelper(this);
		myscore = (TextView) findViewById(R.id.myscore);
		fetchScore(); //我的U币

		// Created before fetchDir starts, so the handler always has a list to add to.
		data = new ArrayList<CategoryData>();

		title = (EditText) findViewById(R.id.edit_title);
		content = (EditText) findViewById(R.id.edit_content);
		category = (Button) findViewById(R.id.category);
		category.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Until the categories have arrived the dialog is not shown; an error toast is
				// shown instead.
				if (data != null && !data.isEmpty()) {
					showDialog(CATEGORY_DIALOG);
				} else {
					helper.showToast(R.string.login_unknow_error);
				}
			}
		});
		post = (Button) findViewById(R.id.post_question);
		post.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order and the first failure wins; for example a 25-character title
				// gives the too-long toast even when the content is empty. Title must be 1 to 20
				// characters and content 1 to 140.
				if (!helper.isLogin()) {
					helper.showToast(R.string.signin_tips);
				} else if (title.getText().toString().length() == 0) {
					title.requestFocus();
					helper.showToast(R.string.post_title_non_zero);
				} else if (title.getText().toString().length() > 20) {
					title.requestFocus();
					helper.showToast(R.string.post_title_too_long);
				} else if (content.getText().toString().length() == 0) {
					content.requestFocus();
					helper.showToast(R.string.post_content_non_zero);
				} else if (content.getText().toString().length() > 140) {
					content.requestFocus();
					helper.showToast(R.string.post_content_too_long);
				} else if (category.getText().toString().equals(
						getResources().getString(R.string.tips_category))) {
					category.requestFocus();
					helper.showToast(R.string.post_category_non_zero);
				} else if (!bSure.isChecked()) {
					helper.showToast(R.string.post_disclaimer_error);
				}else{
					postQuestion();
				}
			}
		});
		cancel = (Button) findViewById(R.id.cancel_question);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		isAnonymous = (CheckBox) findViewById(R.id.anonymous);
		isToDoctor = (CheckBox) findViewById(R.id.to_doctor);
		// Checked and made unclickable, so to_type is always sent as 1.
		isToDoctor.setChecked(true);
		isToDoctor.setClickable(false);
		bSure = (CheckBox) findViewById(R.id.be_sure);
		bSure2 = (TextView) findViewById(R.id.be_sure2);
		// Tapping the text beside the checkbox opens the disclaimer screen; it does not tick the
		// box.
		bSure2.setOnClickListener(new MyOnClickListener());
		fetchDir();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		helper.createMenu(menu, true);
		return true;
	}

	/**
	 * Stays -1 until a category is picked in the dialog, then holds that category's id.
	 */
	private int selected_category = -1;

	class MyOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(WriteQuestionActivity.this, AboutDisclaimerActivity.class);
			startActivity(intent);
		}

	}

	private void postQuestion() {
		// Disabled to block a second submit while the request is in flight; it is re-enabled when
		// the what == 2 result or a -1 failure is handled.
		post.setEnabled(false);
		helper.showProgressDialog(R.string.tips_saving);

		Question question = new Question();
		question.setUid(helper.getUser().getUID());
		question.setUsername(helper.getUser().getUserName());
		question.setPassword(helper.getUser().getPassword());
		// Target user id from the starting intent, 0 when none was passed.
		question.setTo_uid(getIntent().getIntExtra("to_uid", 0));
		question.setTo_type(isToDoctor.isChecked() == true ? 1 : 0);
		question.setAnonymous(isAnonymous.isChecked() == true ? 1 : 0);
		question.setTime_limit("0");
		question.setCategory_id(selected_category);
		question.setSubject(title.getText().toString());
		question.setCotent(content.getText().toString());

		HttpPostTask task = new HttpPostTask("QA_new.php", DataTranslator
				.createPostQuestionPara(question), new HttpPostCallback() {
			@Override
			public void onCompleted(String response) {
				Log.d("5UBaby", response);
				Message msg = new Message();
				msg.what = 2;
				// The extracted code is carried to the handler, which compares it with
				// CommonData.POST_QUESTION_SUCCESS.
				int ret = DataTranslator.extractPostQuestionResponse(response);
				Log.d("5UBaby", "ret is " + ret + " after extract");
				Bundle data = new Bundle();
				data.putInt("ret", ret);
				msg.setData(data);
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

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// All three requests send -1 on error, so a failed category or score fetch also takes
			// this branch.
			if (msg.what == -1) // IOException
			{
				// A failed post gives the form back, so it can be sent again.
				helper.dismissProgress();
				post.setEnabled(true);
				helper.showToast(R.string.exception_io);
			} else if (msg.what == 1) {
				// The categories are added here, on the main thread, where the dialog reads them.
				data.addAll((ArrayList<CategoryData>) msg.obj);
				if (data == null || data.isEmpty()) {
					helper.showToast(R.string.login_unknow_error);
				}
			} else if (msg.what == 2) {
				int ret = msg.getData().getInt("ret");
				Log.d("5UBaby", "ret is " + ret + " after handle message");
				// On success the form closes; any other code leaves it open with an error toast.
				if (ret == CommonData.POST_QUESTION_SUCCESS) {
					post.setEnabled(true);
					helper.dismissProgress();
					helper.showToast(R.string.tips_saved);
					finish();
				} else {
					helper.dismissProgress();
					post.setEnabled(true);
					helper.showToast(R.string.post_question_error);
				}
			}else if(msg.what == 4){
				// If the score response could not be parsed, score keeps its earlier value, 0 at
				// start.
				myscore.setText("U币:"  + score);
				myscore.setTextColor(Color.RED);
			}
		}
	};

	/*
	 * Category dir
	 */
	class CategoryExpandable extends BaseAdapter {

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int groupPosition) {
			return data.get(groupPosition);
		}

		@Override
		public long getItemId(int groupPosition) {
			return data.get(groupPosition).getCat().getCategoryID();
		}

		@Override
		public View getView(int groupPosition, View convertView, ViewGroup parent) {
			LayoutInflater flater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			// Inflates a new row only when there is no recycled view to reuse.
			if (convertView == null) {
				convertView = flater.inflate(R.layout.item_questions_category, null);
			}
			TextView text = (TextView) convertView.findViewById(R.id.name);
			text.setText(data.get(groupPosition).getCat().getName());
			return convertView;
		}
	}

	/**
	 * Builds a two-level tree: for each level-1 category the whole list is scanned for level-2
	 * entries whose parentid equals its id. For example, categories (id 3, level 1) and (id 7,
	 * level 2, parent 3) give one group, 3, with child 7. A level-2 entry whose parent is absent,
	 * or any other level, is left out.
	 */
	private void fetchDir() {
		HttpPostTask task = new HttpPostTask("public_new.php",
				DataTranslator.createGetCategoryPara(), new HttpPostCallback() {
					@Override
					public void onCompleted(String response) {
						Log.d("5UBaby", response);
						Message msg = new Message();
						msg.what = 1;
						ArrayList<Category> categories = DataTranslator
								.extractGetCategoryResponse(response, 0);
						ArrayList<CategoryData> groups = new ArrayList<CategoryData>();
						for (Iterator<Category> i = categories.iterator(); i.hasNext();) {
							Category cat = i.next();
							if (cat.getLevel() == 1) {
								CategoryData d = new CategoryData();
								d.setCat(cat);
								for (Iterator<Category> j = categories.iterator(); j.hasNext();) {
									Category t = j.next();
									if (t.getLevel() == 2 && t.getParentid() == cat.getCategoryID()) {
										d.addChild(t);
									}
								}
								groups.add(d);
							}
						}
						// Sent with the whole list, so the handler adds it at once.
						msg.obj = groups;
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
	 * Id passed to showDialog and dismissDialog. The activity keeps the dialog made by
	 * onCreateDialog, and its adapter reads data each time it is shown.
	 */
	private final int CATEGORY_DIALOG = 1;

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		case CATEGORY_DIALOG:
			dialog = createCatDialog();
			break;
		default:
			break;
		}
		return dialog;
	}

	private Dialog createCatDialog() {
		Dialog dialog = new Dialog(WriteQuestionActivity.this);
		dialog.setContentView(R.layout.category_list);
		dialog.setTitle(R.string.cat_list);
		ListView list = (ListView) dialog.findViewById(R.id.area_list);
		list.setAdapter(new CategoryExpandable());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> a, View view, int position, long id) {
				category.setText(data.get(position).getCat().getName());
				// The id is the category id from getItemId, narrowed to int.
				selected_category = (int) id;
				dismissDialog(CATEGORY_DIALOG);
			}
		});
		return dialog;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		return false;
	}

	/**
	 * Asks the server for the user's score and reads the "score" field of the JSON reply. Parse
	 * errors are only printed, and what == 4 is sent either way.
	 */
	private void fetchScore(){
		HttpPostTask task = new HttpPostTask("user_new.php",
				DataTranslator.createScore(helper.getUser()), new HttpPostCallback() {
					@Override
					public void onCompleted(String response) {
						Message msg = new Message();
						msg.what = 4;						
						System.out.println("Ubi来了a ma" + response);
						try {
							JSONObject re = new JSONObject(response);
							score = re.getInt("score");							
							System.out.println("score" + score);
						} catch (JSONException e) {
							e.printStackTrace();
						}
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
