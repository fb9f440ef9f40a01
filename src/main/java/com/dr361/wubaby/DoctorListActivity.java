/*
 * Shows a paged list of doctors from the server and lets the user filter it by search keyword,
 * area or doctor category, open a doctor's details, ask a question, and follow or unfollow. Each
 * request runs through HttpPostTask; its callback packs the parsed result into a Message, and the
 * handler applies it on the main thread by updating the shared doctors list, page counter and
 * follow-page flag, then redrawing the list. Every filter change goes through setPattern and then
 * fetchData. An empty User at the end of the list is drawn as a load-more row that fetches the
 * next page.
 */
package com.dr361.wubaby;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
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
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dr361.wubaby.data.ChineseRegion;
import com.dr361.wubaby.data.CommonData;
import com.dr361.wubaby.data.DataTranslator;
import com.dr361.wubaby.data.DoctorCategory;
import com.dr361.wubaby.data.User;
import com.dr361.wubaby.http.HttpPostCallback;
import com.dr361.wubaby.http.HttpPostTask;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens to the area dialog's ExpandableListView: a child click applies an area filter, and
 * group clicks are left to the default expand and collapse.
 */
public class DoctorListActivity extends Activity implements ExpandableListView.OnGroupClickListener,
		ExpandableListView.OnChildClickListener {
	/**
	 * Message codes for the handler's what field. Each network callback sends one of these, and
	 * any failed request or unparsable score maps to EXCEPTION_NETWORK.
	 */
	private static final int EXCEPTION_NETWORK = -1;
	private static final int REQUEST_COMPLETED = 1;
	private static final int ACTION_FOLLOW = 2;
	/**
	 * Despite its name, this is a message code meaning the categories have arrived; the dialog id
	 * the handler then shows is CATEGORY_DIALOG.
	 */
	private static final int DOCTOR_CATEGORY_DIALOG = 3;
	private static final int U_COMPLETED = 4;

	/**
	 * Dialog ids for showDialog and onCreateDialog. They are a separate number space from the
	 * message codes, so CATEGORY_DIALOG and ACTION_FOLLOW can both be 2 without clashing.
	 */
	private final int AREA_DIALOG = 1;
	private final int CATEGORY_DIALOG = 2;
	/**
	 * Page number sent with the next list request. setPattern resets it to 1, and each tap on the
	 * load-more row increments it before fetching.
	 */
	private int page = 1;
	private UIHelper helper;
	/**
	 * Backing list for the adapter, changed only in the handler on the main thread. Paged results
	 * are appended to it, while the follow-list result replaces the instance.
	 */
	private ArrayList<User> doctors;
	private ListView listview;
	private Button search, city, category, follow;
	private DoctorListAdapter listAdapter;
	/**
	 * Region tree for the area dialog: each entry is a group whose children are the selectable
	 * areas.
	 */
	private ArrayList<ChineseRegion.LocalRegion> data;
	private ChineseRegion china;
	/**
	 * Null until the category button is first tapped; the category dialog reads this array when it
	 * is built.
	 */
	private DoctorCategory[] doctor_cats;
	/**
	 * Filter sent to the server with every list request and reused when the load-more row asks for
	 * later pages.
	 */
	private String search_pattern;

	private TextView defalut=null;
	
	/**
	 * True while the list shows the user's followed doctors. In that mode every row is drawn as
	 * followed, and a follow tap sends an unfollow.
	 */
	private boolean isMyFollowPage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_doctor_list);
		// The back button only closes this screen.
		Button doctor_back2 = (Button) findViewById(R.id.doctor_back2);
		doctor_back2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	DoctorListActivity.this.finish();
            }
        });
		isMyFollowPage = false;
		defalut = (TextView) findViewById(R.id.default_text);
		city = (Button) findViewById(R.id.button_city);
		city.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DoctorListActivity.this.showDialog(AREA_DIALOG);
			}
		});
		category = (Button) findViewById(R.id.button_category);
		category.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Categories are fetched only while the array is null or empty. Once they have
				// loaded, later taps show the dialog directly; the first tap shows it from the
				// handler when the response arrives.
				if (doctor_cats == null || doctor_cats.length == 0) {
					fetchDoctorCats();
				} else {
					showDialog(CATEGORY_DIALOG);
				}
			}
		});
		follow = (Button) findViewById(R.id.button_myfollow);
		follow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The follow list needs a logged-in user; otherwise only a toast is shown.
				if (!helper.isLogin()) {
					helper.showToast(R.string.login_please);
				} else {
					helper.showProgressDialog();
					fetchMyFollow();
					// This only redraws the current list; the followed doctors arrive later
					// through REQUEST_COMPLETED.
					listAdapter.notifyDataSetChanged();
				}

			}
		});

		search = (Button) findViewById(R.id.button_search);
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});
		// Created before the first request because fetchData reads the logged-in user from it. The
		// button listeners above use it only later, when clicked.
		helper = new UIHelper(this);
		doctors = new ArrayList<User>();

		listview = (ListView) findViewById(R.id.doctor_list);
		
		// Get the intent, verify the action and get the query
		Intent intent = getIntent();
		// A launch through the search framework filters by hospital name; any other launch shows
		// the default admin_level=2 list.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String keyword = intent.getStringExtra(SearchManager.QUERY);
			if (keyword != null) {
				// Doubling single quotes keeps the keyword inside the quoted LIKE literal; for
				// example, O'Neil becomes O''Neil.
				keyword = keyword.replace("'", "''");
			}
			setPattern("hospital_name LIKE '%" + keyword + "%'");
		}else{
			setPattern("admin_level=2");
		}
		// The response reaches the main-thread handler only after onCreate returns, so the adapter
		// created next is in place before the first result is applied.
		fetchData(search_pattern, page);
		listAdapter = new DoctorListAdapter();
		listview.setAdapter(listAdapter);
		listview.setClickable(true);
		listview.setCacheColorHint(0);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View listView,
					int position, long arg3) {

				Log.d("5UBaby", "Doctor list view is on click...");
				if (!helper.isLogin()) {
					helper.showToast(R.string.login_please);
				} else {
					// position indexes doctors directly, and the doctor's fields are passed to
					// DoctorDetailActivity as intent extras.
					User doctor = doctors.get(position);
					Intent intent = new Intent();
					intent.setClass(DoctorListActivity.this,
							DoctorDetailActivity.class);
					intent.putExtra("uid", doctor.getUID());
					intent.putExtra("username", doctor.getUserName());
					intent.putExtra("password", doctor.getPassword());
					intent.putExtra("doctor_gender", doctor.getGender());
					intent.putExtra("doctor_name", doctor.getRealName());
					intent.putExtra("doctor_hospital", doctor.getHospital_name());
					intent.putExtra("doctor_position", doctor.getPosition_title());
					intent.putExtra("doctor_follow", doctor.getFans_count());
					intent.putExtra("doctor_profession", doctor.getExpert_field());

					DoctorListActivity.this.startActivity(intent);
				}
			}
		});
		data = new ArrayList<ChineseRegion.LocalRegion>();
		china = new ChineseRegion();

		// Replaces the empty list created above with the areas from ChineseRegion, which the area
		// dialog's adapter reads.
		data = china.getAreas();
		helper.showProgressDialog();
		// Looked up before fetchScore so that the U_COMPLETED case in the handler has a view to
		// write into.
		myscore = (TextView) findViewById(R.id.myscore);
		fetchScore();
	}

	/**
	 * Starts a new filter. Every caller follows it with fetchData(search_pattern, page), which
	 * therefore asks for page 1 into an empty list.
	 */
	private void setPattern(String pattern) {
		search_pattern = pattern;
		page = 1;
		doctors.clear();

	}

	private void fetchDoctorCats() {
		HttpPostTask task = new HttpPostTask("public_new.php",
				DataTranslator.createListDoctorCategorytPara(),
				new HttpPostCallback() {

					@Override
					public void onCompleted(String response) {
						Log.d("5UBaby", response);
						// doctor_cats is assigned on the request thread before the message is
						// sent, so the handler finds it filled in when it shows the dialog.
						Message msg = new Message();
						msg.what = DOCTOR_CATEGORY_DIALOG;
						doctor_cats = DataTranslator
								.extractDoctorCategoryData(response);
						handler.sendMessage(msg);
					}

					@Override
					public void onError(String error) {
						Message msg = new Message();
						msg.what = EXCEPTION_NETWORK;
						handler.sendMessage(msg);
					}
				});
		task.start();
	}

	/**
	 * Requests one page of doctors for the filter. It also leaves my-follow mode, so later follow
	 * taps go by each doctor's own is_fan value.
	 */
	private void fetchData(String pattern, int page) {
		defalut.setVisibility(View.GONE);
		isMyFollowPage = false;
		System.out.println(pattern+"pattern is what");
		System.out.println(page+ "page is what");
		HttpPostTask task = new HttpPostTask("user_new.php", DataTranslator
				.createListDoctorPara(helper.getUser(), pattern, page),
				new HttpPostCallback() {

					@Override
					public void onCompleted(String response) {
						System.out.println("你好221"+response);
						Log.d("5UBaby", response);
						Message msg = new Message();
						msg.what = REQUEST_COMPLETED;
						ArrayList<User> tmp = DataTranslator
								.extractUserData(response);
						System.out.println("temp"+tmp);
						// A page is merged by the handler, on the main thread.
						msg.arg1 = 1;
						msg.obj = tmp;
						handler.sendMessage(msg);
					}

					@Override
					public void onError(String error) {
						Message msg = new Message();
						msg.what = EXCEPTION_NETWORK;
						handler.sendMessage(msg);
					}
				});
		 System.out.println( "task.toString();"+ DataTranslator
		 .createListDoctorPara(helper.getUser(), pattern, page));
		task.start();
	}

	/**
	 * Fetches all doctors the user follows in a single request, without paging. It leaves arg1 at
	 * 0, which tells the handler to replace the whole list instead of merging.
	 */
	private void fetchMyFollow() {
		defalut.setVisibility(View.GONE);
		HttpPostTask task = new HttpPostTask("user_new.php",
				DataTranslator.createListMyFollowPara(helper.getUser()),
				new HttpPostCallback() {

					@Override
					public void onCompleted(String response) {
						Log.d("5UBaby", response);
						System.out.println("权限拒绝"+response);
						Message msg = new Message();
						msg.what = REQUEST_COMPLETED;
						// The list is swapped on the main thread, where the list view reads it.
						msg.obj = DataTranslator.extractUserData(response); 
						handler.sendMessage(msg);
					}

					@Override
					public void onError(String error) {
						Message msg = new Message();
						msg.what = EXCEPTION_NETWORK;
						handler.sendMessage(msg);
					}
				});
		task.start();
	}

	int followFlag= 0;
	/**
	 * Adapter over the doctors field. Because it reads the field on every call, it sees the list
	 * even after the handler replaces the instance.
	 */
	class DoctorListAdapter extends BaseAdapter {
		ProgressBar progress;
		public int getCount() {
			return doctors.size();
		}

		public Object getItem(int position) {

			return doctors.get(position);
		}

		public long getItemId(int position) {

			return doctors.get(position).getUID();
		}

		/**
		 * The last row becomes the load-more row only when the list has more than one entry and
		 * the last one has UID 0, which is the empty User the handler appends after a full page.
		 * All other rows come from getItemDoctorView.
		 */
		public View getView(final int num, View view, ViewGroup parent) {
			System.out.println("没有显示啊1");
			System.out.println( doctors.get(doctors.size()-1).getUID()+"问题出在这里了"+doctors.size()  );

			if (num == doctors.size() - 1 && doctors.size() > 1
					&& doctors.get(doctors.size()-1).getUID() == 0) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.item_progress, null);
				progress = (ProgressBar) view.findViewById(R.id.progress);
				System.out.println("没有显示啊");
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d("5UBaby", "request new data from server...");
						// The page advances before the fetch; the handler then drops this row and
						// appends the next page after the doctors already shown.
						++page;
						progress.setVisibility(View.VISIBLE);
						fetchData(search_pattern,page);
					}
				});
			} else {
				view = getItemDoctorView(num);
			}
			return view;
		}

		public ProgressBar getProgress() {
			return progress;
		}
	}

	/**
	 * Builds a new row for the doctor at index id on each call. The click listeners capture id, so
	 * they read whatever entry is at that index when tapped.
	 */
	private View getItemDoctorView(final int id) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.item_doctor, null);
		ImageView doctor_pic = (ImageView) view.findViewById(R.id.doctor_pic);
		TextView doctor_name = (TextView) view.findViewById(R.id.doctor_name);
		TextView doctor_position = (TextView) view
				.findViewById(R.id.doctor_position);
		TextView doctor_followers = (TextView) view
				.findViewById(R.id.doctor_followers);
		doctor_followers.setVisibility(View.GONE);
		TextView doctor_profession = (TextView) view
				.findViewById(R.id.doctor_profession);
		Button question = (Button) view.findViewById(R.id.btn_doctor_question);
		Button follow = (Button) view.findViewById(R.id.btn_doctor_follow);
		
		// A row shows as followed when the doctor's is_fan is 1 or the list is the my-follow page.
		if (doctors.get(id).getIs_fan() == 1 || isMyFollowPage ==true) {	
			follow.setBackgroundResource(R.drawable.yiguanzhu);
			followFlag = 1;
		} else {
			follow.setBackgroundResource(R.drawable.jiaguanzhu);
			followFlag = 0;
		}

		// Gender 1 picks doctor_m and 0 picks doctor_w; any other value leaves the picture
		// background as the layout set it.
		if (doctors.get(id).getGender() == 1) { 
			doctor_pic.setBackgroundResource(R.drawable.doctor_m);
		} else if (doctors.get(id).getGender() == 0) { 
			doctor_pic.setBackgroundResource(R.drawable.doctor_w);
		}
		doctor_name.setText(doctors.get(id).getRealName());
		
		// A null hospital name shows a single space; otherwise the hospital and the position title
		// are joined by a space.
		doctor_position.setText(doctors.get(id).getHospital_name() == null ? " "
				: doctors.get(id).getHospital_name() + " "
						+ doctors.get(id).getPosition_title());
		
		doctor_followers.setText("关注数: "
				+ doctors.get(id).getFans_count());
		doctor_profession
				.setText("擅长: " + doctors.get(id).getExpert_field());

		question.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!helper.isLogin()) {
					helper.showToast(R.string.login_please);
				} else {
					Intent ask = new Intent();
					ask.setClass(DoctorListActivity.this,
							WriteQuestionActivity.class);
					ask.putExtra("to_uid", doctors.get(id).getUID());

					startActivity(ask);
				}
			}
		});
		
		follow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				if (!helper.isLogin()) {
					helper.showToast(R.string.login_please);
				} else {
					 // Both branches call follow(id). This test only chooses the image shown
					 // straight away, and it uses the same is_fan and page-flag test that follow
					 // uses to decide whether to follow or unfollow.
					 if(doctors.get(id).getIs_fan() != 1 && !isMyFollowPage)
					 {
						 v.setBackgroundResource(R.drawable.yiguanzhu);
						 followFlag=1;
						 follow(id);
					 }else {	
						 v.setBackgroundResource(R.drawable.jiaguanzhu);
						 followFlag=0;
						 follow(id);
					 }
				}
			}
		});
		
		
		return view;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		helper.createMenu(menu);
		return true;

	}

	/**
	 * isFollow ends up true when the doctor is already followed or the list is the my-follow page,
	 * and it is passed to createFollowPara. The message carries the opposite value as the expected
	 * new state. Example: is_fan 0 on the normal list gives isFollow false, so follow 1 is sent
	 * and, on success, the fan count goes up by one.
	 */
	private void follow(final int id) {
		if (id > doctors.size() || id < 0) {
			return;
		}
		// Kept final so the callback can read the UID that the handler uses to find the doctor
		// again, even if rows have moved in the meantime.
		final User doctor = doctors.get(id);
		boolean isFollow;
		if (doctor.getIs_fan() == 1) {
			isFollow = true;
		} else {
			isFollow = false;
		}
		 if(isFollow==false && isMyFollowPage == false)
		 {
			 isFollow=false;
		 }else {
			 isFollow=true;
		 }
		 
		final boolean followed = isFollow;
		HttpPostTask task = new HttpPostTask("user_new.php", DataTranslator
				.createFollowPara(helper.getUser(), doctor.getUID(), isFollow),
				new HttpPostCallback() {
					@Override
					public void onCompleted(String response) {
						Log.d("5UBaby", response);
						int  ret = DataTranslator.extractFollowResponse(response);
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putInt("ret", ret);
						bundle.putInt("uid", doctor.getUID());
						bundle.putInt("follow", (followed ? 0 : 1)); //如果是 换个相反
						msg.what = ACTION_FOLLOW;
						msg.setData(bundle);
						handler.sendMessage(msg);
					}

					@Override
					public void onError(String error) {
						int ret = DataTranslator.extractFollowResponse(error);
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putInt("ret", ret);
						bundle.putInt("uid", doctor.getUID());
						bundle.putInt("follow", (followed ? 1 : 0));

						msg.what = EXCEPTION_NETWORK;
						handler.sendMessage(msg);
					}
				});
		task.start();
	}

	/**
	 * Called the first time each id is shown; the Activity then reuses the dialog, so the category
	 * list keeps the array it was first built with.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case AREA_DIALOG:
			dialog = createAreaDialog();
			break;
		case CATEGORY_DIALOG:
			dialog = createDoctorCategoryDialog();
			break;
		}
		return dialog;
	}

	private Dialog createDoctorCategoryDialog() {
		Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.doctor_category_list);
		dialog.setTitle(R.string.doctor_category_list);

		ListView list = (ListView) dialog.findViewById(R.id.doctor_cat_list);
		ArrayAdapter<DoctorCategory> adapter = new ArrayAdapter<DoctorCategory>(
				this, R.layout.simple_text, doctor_cats);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				DoctorListActivity.this.helper.showProgressDialog();
				// A category filter keeps the default list's admin_level=2 condition alongside the
				// chosen hospital section.
				setPattern("hospital_section='"
						+ doctor_cats[position].getName() + "' AND admin_level=2");
				fetchData(search_pattern, page);
				DoctorListActivity.this.dismissDialog(CATEGORY_DIALOG);
			}

		});
		return dialog;
	}

	private Dialog createAreaDialog() {
		Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.area_list);
		dialog.setTitle(R.string.city_list);
		ExpandableListView expandView = (ExpandableListView) dialog
				.findViewById(R.id.area_list);
		expandView.setAdapter(new AreaExpandable());
		expandView.setOnChildClickListener(this);
		expandView.setOnGroupClickListener(this);
		return dialog;
	}

	/**
	 * Groups are the entries in data and children are their areas. Ids are plain positions, which
	 * is why hasStableIds returns false.
	 */
	class AreaExpandable extends BaseExpandableListAdapter {
		public Object getChild(int groupPosition, int childPosition) {
			return data.get(groupPosition).getChild(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View view, ViewGroup parent) {
			LayoutInflater flater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled row is reused, and only its text is replaced.
			if (view == null) {
				view = flater.inflate(R.layout.item_category, null);
			}

			TextView text = (TextView) view.findViewById(R.id.name);
			text.setText(data.get(groupPosition).getChild(childPosition)
					.getArea_name());

			return view;
		}

		public void onGroupCollapsed(int groupPosition) {
			super.onGroupCollapsed(groupPosition);
		}

		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
		}

		public int getChildrenCount(int groupPosition) {
			return data.get(groupPosition).children.size();
		}

		public Object getGroup(int groupPosition) {
			return data.get(groupPosition);
		}

		public int getGroupCount() {
			return data.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View view, ViewGroup parent) {
			LayoutInflater flater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (view == null) {
				view = flater.inflate(R.layout.item_category, null);
			}

			TextView text = (TextView) view.findViewById(R.id.name);
			text.setText(data.get(groupPosition).getArea_name());

			return view;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		helper.showProgressDialog();
		
		String area_name = data.get(groupPosition)
				.getChild(childPosition).getArea_name();
		// When the tapped child's name equals this fixed label, the filter matches the group's own
		// name instead of the child's.
		if (area_name.equals("全部地区")) {
			setPattern("location LIKE '%"
					+ data.get(groupPosition).getArea_name() + "%' AND admin_level=2" );
			System.out.println("location LIKE '%"
					+ data.get(groupPosition).getArea_name()
					+ "%'  AND admin_level=2");
		} else {
			setPattern("location LIKE '%" + area_name + "%' AND admin_level=2");
			System.out.println("location LIKE '%" + area_name + "%' AND admin_level=2");
		}
		fetchData(search_pattern, page);
		dismissDialog(AREA_DIALOG);
		// Returning true marks the click as handled after the filter is applied and the dialog is
		// closed.
		return true;
	}

	@Override
	public boolean onGroupClick(ExpandableListView arg0, View arg1, int arg2,
			long arg3) {
		// Returning false lets the ExpandableListView expand or collapse the group as usual.
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// MobclickAgent calls are paired between onResume and onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	TextView myscore;
	/**
	 * Written on the request thread and read by the handler after the U_COMPLETED message.
	 */
	private int score = 0;

	private void fetchScore() {
		HttpPostTask task = new HttpPostTask("user_new.php",
				DataTranslator.createScore(helper.getUser()),
				new HttpPostCallback() {

					@Override
					public void onCompleted(String response) {
						Message msg = new Message();
						msg.what = U_COMPLETED;
						System.out.println("Ubi来了a ma"+response);
						try {
							JSONObject data = new JSONObject(response);
						score = data.getInt("score");
						System.out.println("score"+score);
						}catch(JSONException e){
							e.printStackTrace();
							// A response without a readable score is reported with the same toast
							// as a network failure.
							msg.what = EXCEPTION_NETWORK;
						}
						handler.sendMessage(msg);
					}

					@Override
					public void onError(String error) {
						Message msg = new Message();
						msg.what = EXCEPTION_NETWORK;
						handler.sendMessage(msg);
					}
				});
		task.start();
	}
	
	/**
	 * Created as a field while the Activity is constructed on the main thread, so all callback
	 * messages are handled there. Every case, including errors, ends by dismissing the progress
	 * dialog.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case  U_COMPLETED:
				myscore.setText("U币:" + score);
				myscore.setTextColor(0xffff0000);
				break;
			case REQUEST_COMPLETED:
				Log.d("5UBaby", "Ready to relayout the list view.");
				// arg1 is 1 only for fetchData pages. Example: the list is [A, B, empty] and a
				// load-more request returns [C, D]. The empty entry is removed and C and D are
				// appended; a new empty entry is added only when the page holds exactly
				// DOCTOR_PAGE_SIZE users.
				if (msg.arg1 == 1) {
					ArrayList<User> tmp = (ArrayList<User>) msg.obj;
					// An empty User at the end of the list stands for the "load more" row.
					if(tmp != null && tmp.size()> 0) {
						if(doctors.size()>1 
								&& doctors.get(doctors.size()-1).getUID() == 0) {
							System.out.println("zheyijune");
							doctors.remove(doctors.size()-1);
						}
						doctors.addAll(tmp);
						if(CommonData.DOCTOR_PAGE_SIZE == tmp.size()){
							System.out.println("有我吗？"); 
							doctors.add(new User());
							}
					}else {
						// When a page comes back empty or unparsed, the last entry is removed if
						// the list has more than one; after a load-more tap that finds nothing,
						// this takes away the load-more row.
						if(doctors.size() > 1)
							doctors.remove(doctors.size()-1);
					}
				} else if (msg.obj != null) {
					// The follow list replaces doctors outright, and my-follow mode turns on only
					// when it has at least one entry.
					doctors = (ArrayList<User>) msg.obj;
					if(doctors.size()>0) {
						isMyFollowPage = true;
					}
				}
				listAdapter.notifyDataSetChanged();
				// An empty result shows the default text in place of the list.
				if(doctors == null || doctors.size() < 1) {
				defalut.setVisibility(View.VISIBLE);
				defalut.setText(R.string.search_defalut);
				}
				break;
			case EXCEPTION_NETWORK:
				helper.showToast(R.string.exception_io);
				break;
				

			case DOCTOR_CATEGORY_DIALOG:
				showDialog(CATEGORY_DIALOG);
				break;

			case ACTION_FOLLOW:
				int ret = msg.getData().getInt("ret");
				// A ret of 1 is success. Only then is the doctor's is_fan set to the value carried
				// in the message and the fan count moved by one.
				if (ret == 1) {
					helper.showToast(R.string.tips_saved);

					// An explicit iterator lets ds.remove drop an unfollowed doctor from the
					// my-follow list during the loop without breaking the iteration.
					for (Iterator<User> ds = doctors.iterator(); ds.hasNext(); ) {
					   User doctor = ds.next();
					   if (doctor.getUID() == msg.getData().getInt("uid")) {
						   doctor.setIs_fan(msg.getData().getInt("follow"));
						   if (msg.getData().getInt("follow") == 1) {
								doctor.setFans_count(doctor.getFans_count() + 1);
								
							} else {
								doctor.setFans_count(doctor.getFans_count() - 1);
							}
						   if(isMyFollowPage == true && doctor.getIs_fan() == 0){
							   ds.remove();
						   }
						   
						   listAdapter.notifyDataSetChanged();
					   }
					}
					
					
				} else {
					helper.showToast(R.string.tips_failed);
				}
				break;
			}
			helper.dismissProgress();
		}
		
	};

}
