/*
 * Shows the top-level categories returned for the catid extra as a flat list and opens a question
 * list for the tapped one. fetchDir filters the parsed categories in its callback and hands the
 * result to handler, which appends it to data and refreshes the adapter. The adapter and the item
 * click listener both read data by position. The title is chosen from the incoming action. The
 * same action is forwarded to QuestionBrowseActivity with the category's ID and name.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dr361.wubaby.data.Category;
import com.dr361.wubaby.data.DataTranslator;
import com.dr361.wubaby.http.HttpPostCallback;
import com.dr361.wubaby.http.HttpPostTask;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;

public class CategaryQuestionsBrowse1Activity extends Activity implements
		OnGroupClickListener, OnChildClickListener {
	private ListView listView;
	/**
	 * Only handler case 1 adds to this list, so it stays empty until a fetch succeeds.
	 */
	private ArrayList<Category> data;
	private ImageButton btnAsk;
	private ImageButton btnSearch;
	private UIHelper helper;

	/**
	 * Built with no Looper, so it is bound to the main thread that created the activity, and data
	 * only changes there. Messages are handled after onCreate has set the adapter and helper.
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
			case -1:
				Log.e("5UBaby", "Fetch data failed.");
				helper.dismissProgress();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_questions_category_list);
		System.out.println(":guolailemeiyou ?");


		btnAsk = (ImageButton) findViewById(R.id.button_add);
		btnAsk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent ask = new Intent();
				ask.setClass(CategaryQuestionsBrowse1Activity.this,
						WriteQuestionActivity.class);
				startActivity(ask);
			}
		});

		btnSearch = (ImageButton) findViewById(R.id.button_search);
		btnSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});

		TextView title = (TextView) findViewById(R.id.title);
		// fetch_baodian shows the baodian string as the title; any other action shows wenda.
		if (getIntent().getAction().equals("fetch_baodian")) {
			title.setText(R.string.baodian);
		} else
			title.setText(R.string.wenda);

		listView = (ListView) findViewById(R.id.list);
		// Prepare the data
		data = new ArrayList<Category>();
		fetchDir();
		listView.setAdapter(new CategoryListViewAdapter());

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int itemPosition, long id) {
				// Name and ID are read from data rather than from the id argument, though both
				// hold the category ID through getItemId.
				browseSelectedCat(data.get(itemPosition).getName(), data
						.get(itemPosition).getCategoryID());
				System.out.println(data+"数据没有问题");
			}
		});
		helper = new UIHelper(this);
		helper.showProgressDialog();

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		helper.createMenu(menu);
		return true;
	}

	private void fetchDir() {
		// The catid extra falls back to 0 when the caller set none.
		HttpPostTask fetch = new HttpPostTask("public_new.php",
				DataTranslator.createGetCategoryPara1(getIntent().getIntExtra(
						"catid", 0), 2), new HttpPostCallback() {

					@Override
					public void onCompleted(String response) {
						Log.d("5UBaby", response);
						System.out.println(response+"取出根目录没反应");
						Message msg = new Message();
						msg.what = 1;
						ArrayList<Category> categories = DataTranslator
								.extractGetCategoryResponse1(response, 0);
						ArrayList<Category> top = new ArrayList<Category>();
						// An empty response leaves the list empty. The success message is still
						// sent, so the progress dialog is still dismissed.
						if (categories != null) {

							// Only top-level categories are listed
							for (int i = 0; i < categories.size(); i++) {
								// Keeps categories with parent ID 0. For example, parent IDs 0, 4
								// and 0 keep the first and third entries in their original order.
								if (categories.get(i).getParentid() == 0) {
									top.add(categories.get(i));
								}
							}

						}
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
		fetch.start();
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		browseSelectedCat(data.get(groupPosition).getName(), data.get(
				groupPosition).getCategoryID());
		return true;
	}

	private void browseSelectedCat(String name, long id) {
		Intent intent = new Intent();
		intent.setAction(getIntent().getAction());
		Log.d("5UBaby",
				"Prepare to start browse a category..."
						+ getIntent().getAction());

		// catid is stored as an int, the type this class reads it with through getIntExtra; IDs
		// beyond the int range would be truncated.
		intent.putExtra("catid", (int) id);
		intent.putExtra("catname", name);
		intent.setClass(this, QuestionBrowseActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		return false;

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports this screen to MobclickAgent; paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * One row per entry of data, each an item_questions_category row showing the name, with the
	 * category ID as the item ID.
	 */
	class CategoryListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return data.get(position).getCategoryID();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) CategaryQuestionsBrowse1Activity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled row is reused with only its name rewritten.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.item_questions_category, null);
			}
			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText(data.get(position).getName());
			return convertView;
		}

	}
}
