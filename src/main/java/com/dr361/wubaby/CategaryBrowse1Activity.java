/*
 * Lists the level-2 categories under the category given by the catid extra as an expandable list,
 * and opens a question list for the category picked. fetchDir sends the request, and its callback
 * groups the parsed categories and hands them to handler. The handler appends them to data and
 * refreshes the adapter. data is the one list that the handler fills and that the adapter and both
 * click listeners read by position. Group and child clicks both end in browseSelectedCat, which
 * forwards the category ID, its name and the incoming action.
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
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dr361.wubaby.data.Category;
import com.dr361.wubaby.data.CategoryData;
import com.dr361.wubaby.data.DataTranslator;
import com.dr361.wubaby.http.HttpPostCallback;
import com.dr361.wubaby.http.HttpPostTask;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;

public class CategaryBrowse1Activity extends Activity implements
		OnGroupClickListener, OnChildClickListener {
	private ExpandableListView listView;
	private String topDir = "宝典";
	/**
	 * Starts empty and is filled only by handler case 1, so the list has no rows until the fetch
	 * succeeds.
	 */
	private ArrayList<CategoryData> data;
	private Button btnSearch;

	private UIHelper helper;
	private ImageButton btnAsk;
	private Button question_back3;
	
	/**
	 * Built with no Looper, so it runs on the thread that created the activity, the main thread;
	 * data is therefore only changed there. Case -1 leaves the list empty and only closes the
	 * dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The groups are added here, on the main thread, and the adapter is told of them.
				data.addAll((ArrayList<CategoryData>) msg.obj);
				((BaseExpandableListAdapter) listView.getExpandableListAdapter()).notifyDataSetChanged();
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
		setContentView(R.layout.act_category_list);
		btnAsk = (ImageButton) findViewById(R.id.button_add);
		btnAsk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent ask = new Intent();
				ask.setClass(CategaryBrowse1Activity.this,
						WriteQuestionActivity.class);
				startActivity(ask);
			}
		});
		question_back3=(Button)findViewById(R.id.question_back3);
		question_back3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		btnSearch = (Button) findViewById(R.id.button_search1);
		
		btnSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onSearchRequested();
			}
		});

		TextView title = (TextView) findViewById(R.id.title);
		// Only the fetch_baodian action replaces the layout's title with the catname extra.
		if (getIntent().getAction().equals("fetch_baodian")) {
			title.setText(getIntent().getStringExtra("catname"));
		}
		listView = (ExpandableListView) findViewById(R.id.list);

		// Prepare the data
		data = new ArrayList<CategoryData>();
		// The request starts before the adapter and helper are set. This works because handler
		// messages are only processed after onCreate returns.
		fetchDir();
		listView.setAdapter(new CategoryExpandable());
		listView.setOnChildClickListener(this);
		listView.setOnGroupClickListener(this);
		helper = new UIHelper(this);
		helper.showProgressDialog();
		System.out.println(data+"data is what");

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		helper.createMenu(menu);
		return true;
	}
	
	/**
	 * Uses the catid extra, or 0 when the caller set none. All parsing and grouping happens in the
	 * callback, and only the finished list crosses to the handler.
	 */
	private void fetchDir() {
		HttpPostTask fetch = new HttpPostTask("public_new.php",
				DataTranslator.createGetCategoryPara1(getIntent().getIntExtra(
						"catid", 0), 2), new HttpPostCallback() {

					@Override
					public void onCompleted(String response) {
						Log.d("5UBaby", response);
						System.out.println(response+"取出根目录没反应??");
						Message msg = new Message();
						msg.what = 1;
						ArrayList<Category> categories = DataTranslator
								.extractGetCategoryResponse1(response, 0);
						ArrayList<CategoryData> groups = new ArrayList<CategoryData>();
						// Each level-2 category becomes a group, and every level-2 category whose
						// parent ID equals its ID becomes one of its children. For example, A (ID
						// 5, parent 0) and B (ID 7, parent 5), both level 2, give group A with
						// child B and group B with no children.
						for (Category next : categories) {
							if (next.getLevel() == 2) {
								CategoryData dat = new CategoryData();
								dat.setCat(next);
								for (Category child : categories) {
									if (child.getLevel() == 2
											&& child.getParentid() == next
													.getCategoryID()) {
										// This is the current category's child
										dat.addChild(child);
									}
								}
								groups.add(dat);
							}
						}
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
		fetch.start();
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// Returning false lets the list expand or collapse a group that has children. A childless
		// group opens its own category, with id being its category ID from getGroupId.
		if (data.get(groupPosition).getChildren().size() > 0)
			return false;
		else{
			System.out.println("王大明笨蛋"+data);
			browseSelectedCat(data.get(groupPosition).getCat().getName(), id);
		}

		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// id comes from getChildId, so it is the child's category ID rather than a position.
		browseSelectedCat(data.get(groupPosition).getChild(childPosition)
				.getName(), id);
		return true;
	}

	private void browseSelectedCat(String name, long id) {
		Intent intent = new Intent();
		intent.setAction(getIntent().getAction());
		Log.d("5UBaby",
				"Prepare to start browse a category..."
						+ getIntent().getAction());

		// Stored as an int, the type this class reads catid back with through getIntExtra; an ID
		// beyond the int range would be truncated.
		intent.putExtra("catid", (int) id);
		intent.putExtra("catname", name);
		intent.setClass(this, QuestionBrowseActivity.class);
		startActivity(intent);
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

	/**
	 * Group positions index data, and child positions index that group's children. Groups and
	 * children share the item_category layout with only the name set.
	 */
	class CategoryExpandable extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return data.get(groupPosition).getChild(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return data.get(groupPosition).getChild(childPosition)
					.getCategoryID();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) CategaryBrowse1Activity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled row is reused with only its name rewritten; a new row is inflated only
			// when none is passed in.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_category, null);
			}
			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText(data.get(groupPosition).getChild(childPosition)
					.getName());
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return data.get(groupPosition).getChildren().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return data.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return data.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return data.get(groupPosition).getCat().getCategoryID();
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) CategaryBrowse1Activity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_category, null);
			}
			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText(data.get(groupPosition).getCat().getName());
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			// Returning true keeps child rows enabled, which lets onChildClick fire.
			return true;
		}
	}
}
