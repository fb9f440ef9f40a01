/*
 * Shows the top-level question categories in a list and opens the questions of a category when one
 * is picked. onCreate builds the views and an empty shared list, then fetchDir posts a request
 * whose callback keeps only entries with parent id 0 and passes them to the handler as message 1,
 * or sends -1 on error. The handler, on the main thread, appends the entries, refreshes the
 * adapter and closes the progress dialog that onCreate showed. A row tap calls browseSelectedCat,
 * which starts QuestionBrowseActivity with the category's id and name and carries over this
 * activity's intent action.
 */
package com.dr361.wubaby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dr361.wubaby.data.Category;
import com.dr361.wubaby.data.DataTranslator;
import com.dr361.wubaby.http.HttpPostCallback;
import com.dr361.wubaby.http.HttpPostTask;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;

public class CategaryQuestionsBrowseActivity extends Activity implements ExpandableListView.OnGroupClickListener,
		ExpandableListView.OnChildClickListener {


	private ImageButton btnAsk;
	private Button btnSearch;
	private ArrayList<Category> data;
	private ListView listView;
	private Button question_back1;
	private UIHelper helper;

	/**
	 * Created on the main thread during construction, so messages are handled there and the list
	 * and adapter are only changed on that thread. Both codes close the progress dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				// The categories are added here, on the main thread, and the adapter is told of them.
				data.addAll((ArrayList<Category>) msg.obj);
				((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
				helper.dismissProgress();

				break;

			// Nothing is appended on failure, so on the first load the list stays empty.
			case -1:// load datas failed
				Log.e("5UBaby", "Fetch data failed.");
				helper.dismissProgress();

				break;
			default:

				break;

			}

		}
	};

	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView; asking after the content is set
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.act_questions_category_list);

		
		btnAsk = (ImageButton) findViewById(R.id.button_add);
		btnAsk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The ask button opens WriteQuestionActivity with no extras.
				Intent ask = new Intent();
				ask.setClass(CategaryQuestionsBrowseActivity.this,
						WriteQuestionActivity.class);

				startActivity(ask);
			}
		});
		question_back1=(Button) findViewById(R.id.question_back1);
		question_back1.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		btnSearch = (Button) findViewById(R.id.button_search1);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Opens the activity's search UI through the standard Activity search hook.
				onSearchRequested();
			}
		});

		listView = (ListView) findViewById(R.id.list);
		// The list must exist before fetchDir starts, because the handler appends to it and the
		// adapter reads it directly.
		data = new ArrayList<Category>();

		// Setting the adapter after starting the fetch works because the handler runs on the main
		// thread and cannot process message 1 until onCreate has returned.
		fetchDir();
		listView.setAdapter(new CategoryListViewAdapter());

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int itemPosition, long arg3) {

				// itemPosition indexes data directly because this list has no header rows.
				browseSelectedCat(data.get(itemPosition).getName(), data.get(itemPosition).getCategoryID());

				System.out.println(data + "数据没有问题");

			}
		});

		// helper is created after fetchDir has started; the handler's dismissProgress calls still
		// find it set, since they run only after onCreate returns.
		helper = new UIHelper(this);
		helper.showProgressDialog();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu content comes entirely from UIHelper.
		helper.createMenu(menu);
		return true;
	}

	private void fetchDir() {
		// The callbacks never touch views; they only build a Message and hand it to handler.
		HttpPostTask task = new HttpPostTask("public_new.php",
				DataTranslator.createGetCategoryPara(),
				new HttpPostCallback() {
					@Override
					public void onCompleted(String result) {

						Log.d("5UBaby", result);
						System.out.println(result + "取出根目录没反应");

						Message msg = new Message();
						msg.what = 1;
						// Only categories whose parent id is 0 are kept. An empty response leaves
						// data empty but still sends message 1, so the dialog is dismissed.
						ArrayList<Category> list = DataTranslator.extractGetCategoryResponse(result, 0);
						ArrayList<Category> top = new ArrayList<Category>();

						// A null parse result is treated like an empty one: top stays empty and
						// message 1 is still sent.
						if(list != null){
							for (int i = 0; i < list.size(); i++) {
								if (list.get(i).getParentid() == 0) {
									top.add(list.get(i));
									
								}
							}
						};
						msg.obj = top;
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
	 * This reads the shared data list live, so rows reflect whatever the handler has appended.
	 * The item id is the category ID.
	 */
	class CategoryListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return data.size();// 返回data的数据长度
		}

		@Override
		public Object getItem(int posi) {

			return data.get(posi);// 返回位置上的数据
		}

		@Override
		public long getItemId(int posi) {

			return data.get(posi).getCategoryID();// 返回每一行的分类ID
		}

		@Override
		public View getView(int posi, View convertView, ViewGroup parent) {
			// Rows are recycled: convertView is inflated only when null, and its name text is
			// overwritten on every call.
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_questions_category, null);
			}

			TextView text1 = (TextView) convertView.findViewById(R.id.name);
			text1.setText(data.get(posi).getName());

			return convertView;// 返回填充后的convertView
		}

	}

	/**
	 * Opens the category the same way a row tap does; returning true marks the click as handled,
	 * so the group is not expanded.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// 点击类型父分类下面所有问题被浏览
		browseSelectedCat(data.get(groupPosition).getName(),data.get(groupPosition).getCategoryID());
		return true;
	}

	/**
	 * The action of the intent that started this screen is copied onto the new intent, so it also
	 * reaches QuestionBrowseActivity.
	 */
	private void browseSelectedCat(String name, long id) {

		Intent intent = new Intent();
		intent.setAction(CategaryQuestionsBrowseActivity.this.getIntent()
				.getAction());
		Log.d("5UBaby", "Prepare to start browse a category..."
				+ CategaryQuestionsBrowseActivity.this.getIntent().getAction());
		// The long id is narrowed to int, so the receiver must read catid as an int extra.
		intent.putExtra("catid",(int) id);
		intent.putExtra("catname", name);
		intent.setClass(this, QuestionBrowseActivity.class);
		startActivity(intent);

	}

	@Override
	public boolean onChildClick(ExpandableListView arg0, View arg1, int arg2, int arg3, long arg4) {
		// Returning false leaves child clicks to the default handling.
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The MobclickAgent onResume here and onPause below are paired for each visit to the
		// screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

}
