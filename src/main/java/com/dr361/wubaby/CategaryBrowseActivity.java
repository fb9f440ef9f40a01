/*
 * Lists the level-1 categories, each with its level-2 subcategories, as an expandable list and
 * routes the user's pick to the next screen. fetchDir requests the category list, and its callback
 * builds the groups and hands them to handler. The handler appends them to data and refreshes the
 * adapter. The adapter and both click listeners read data by position. browseSelectedCat picks the
 * next screen from the incoming action: under fetch_baodian it opens CategaryBrowse1Activity for
 * the chosen category, and otherwise it opens QuestionBrowseActivity.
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

import com.dr361.wubaby.data.Category;
import com.dr361.wubaby.data.CategoryData;
import com.dr361.wubaby.data.DataTranslator;
import com.dr361.wubaby.http.HttpPostCallback;
import com.dr361.wubaby.http.HttpPostTask;
import com.mobclick.android.MobclickAgent;

import android.widget.TextView;

import java.util.ArrayList;

public class CategaryBrowseActivity extends Activity implements
		OnGroupClickListener, OnChildClickListener {
	private ExpandableListView listView;
	private String topDir = "宝典";

	/**
	 * Starts empty and only handler case 1 adds to it, so rows appear once the fetch succeeds.
	 */
	private ArrayList<CategoryData> data;
	private Button btnSearch;

	private UIHelper helper;
	private ImageButton btnAsk;
	
	private Button question_back3;

	/**
	 * Having no Looper argument, it is tied to the main thread that created the activity, so data
	 * changes only there. Case -1 only logs and closes the dialog, leaving the list empty.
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
				ask.setClass(CategaryBrowseActivity.this,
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

		listView = (ExpandableListView) findViewById(R.id.list);

		// Prepare the data
		data = new ArrayList<CategoryData>();
		// Started before the adapter and helper are set. The handler can only process the reply
		// after onCreate returns, when both exist.
		fetchDir();
		listView.setAdapter(new CategoryExpandable());
		listView.setOnChildClickListener(this);
		listView.setOnGroupClickListener(this);
		helper = new UIHelper(this);
		// Both handler cases dismiss this dialog, so it closes whether the fetch works or fails.
		helper.showProgressDialog();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		helper.createMenu(menu);
		return true;
	}
	
	/**
	 * Requests the category list with no category argument. The groups are built inside the
	 * callback, so only the finished list is passed to the handler.
	 */
	private void fetchDir() {
		HttpPostTask fetch = new HttpPostTask("public_new.php",
				DataTranslator.createGetCategoryPara(), new HttpPostCallback() {

					@Override
					public void onCompleted(String response) {
						Log.d("5UBaby", response);
						System.out.println(response+"取出根目录没反应??");
						Message msg = new Message();
						msg.what = 1;
						ArrayList<Category> categories = DataTranslator
								.extractGetCategoryResponse(response, 0);
						ArrayList<CategoryData> groups = new ArrayList<CategoryData>();
						// Each level-1 category becomes a group whose children are the level-2
						// categories naming it as parent. For example, A (ID 3, level 1) and B (ID
						// 9, level 2, parent 3) give one group A with child B. A level-2 category
						// whose parent is not level 1 appears nowhere.
						for (Category next : categories) {
							if (next.getLevel() == 1) {
								// Current category is the 1st cat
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
		// A group with children returns false so the list expands or collapses it. A childless
		// group is opened at once, with id being its category ID from getGroupId.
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
		// id is the child's category ID from getChildId, not its position.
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
		// Both branches pass the same extras; only the target differs. catid is cast to int to
		// match the getIntExtra call that CategaryBrowse1Activity reads it with.
		if (getIntent().getAction().equals("fetch_baodian")) {
			intent.putExtra("catid", (int) id);
			intent.putExtra("catname", name);
			intent.setClass(this, CategaryBrowse1Activity.class);
			startActivity(intent);
		}else{
		intent.putExtra("catid", (int) id);
		intent.putExtra("catname", name);
		intent.setClass(this, QuestionBrowseActivity.class);
		startActivity(intent);}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports this screen to MobclickAgent, paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Group positions index data, and child positions index that group's children. Both row kinds
	 * use item_category with just the name set, reusing convertView when given.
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
			LayoutInflater mInflater = (LayoutInflater) CategaryBrowseActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			LayoutInflater mInflater = (LayoutInflater) CategaryBrowseActivity.this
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
			// False means an ID is not promised to stay with the same item across data changes.
			return false;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			// True keeps child rows enabled, so onChildClick is called for them.
			return true;
		}
	}
}
