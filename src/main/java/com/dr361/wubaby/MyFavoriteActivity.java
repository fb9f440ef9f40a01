/*
 * Shows one list of questions, chosen by the launching intent's "type" extra: the user's own
 * questions, favourites read from a local SQLite table, or a hot list fetched from the server. The
 * two network lists are requested through HttpPostTask. Their callbacks post the parsed result to
 * the handler, which replaces the shared questions field and binds a new adapter. Favourites are
 * read synchronously in onCreate, reversed, and assigned directly. The adapter and the row click
 * listener both index the questions field. A tap opens QuestionDetailActivity with the question,
 * its uid and the same type extra.
 */
package com.dr361.wubaby;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dr361.wubaby.data.Answer;
import com.dr361.wubaby.data.DataTranslator;
import com.dr361.wubaby.data.Question;
import com.dr361.wubaby.data.WuBabySQLHelper;
import com.dr361.wubaby.http.HttpPostCallback;
import com.dr361.wubaby.http.HttpPostTask;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;

public class MyFavoriteActivity extends Activity {
	
	/**
	 * Rows shown by the adapter and read by the click listener. The list is replaced as a whole
	 * rather than edited, so every replacement must be followed by a new adapter or a notify call.
	 */
	private ArrayList<Question> questions = new ArrayList<Question>();
	private ArrayList<Answer> answers = new ArrayList<Answer>();
	private ListView listview;
	private UIHelper helper;
	private TextView title;
	private ImageButton btnSearch;
	private Button question_back2;
	private MyFavoriteListAdapter adapter;
	
	/**
	 * Read once from the launching intent; when it is null no fetch starts and the list stays
	 * empty.
	 */
	private String type = null;
	
	/**
	 * The user's id as text, used to filter the favourites table.
	 */
	private String the_uid = null;

	/**
	 * Created on the main thread, so the handler also runs there. Message codes: 1 is my
	 * questions, 2 is my answers, 3 is favourites, 4 is the hot list; their negatives are
	 * failed requests.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				helper.dismissProgress();
				// The reply replaces the questions list here, on the main thread, and a new
				// adapter makes the list rebind.
				questions = (ArrayList<Question>) msg.obj;
				listview.setAdapter(new MyFavoriteListAdapter());
				listview.requestLayout();
				break;
				
			case 2:
				helper.dismissProgress();
				listview.requestLayout();
				break;
				
			case 3:
				helper.dismissProgress();
				listview.setAdapter(new MyFavoriteListAdapter());
				listview.requestLayout();
				break;
			
			case 4:
				helper.dismissProgress();
				questions = (ArrayList<Question>) msg.obj;
				listview.setAdapter(new MyFavoriteListAdapter());
				listview.requestLayout();
				break;
			case -1:
			case -2:
			case -4:
				helper.dismissProgress();
				helper.showToast(R.string.exception_io);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_question_list);
		listview = (ListView)findViewById(R.id.list);
		helper = new UIHelper(this);
		// Must be set before fetchFavorite runs, because its query is built from the_uid.
		the_uid = String.valueOf(helper.getUser().getUID());
		title = (TextView)findViewById(R.id.title);
		
		//search_button 
		btnSearch = (ImageButton)findViewById(R.id.button_search);
		btnSearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});
		
		//back_button
		question_back2 = (Button)findViewById(R.id.question_back2);
		question_back2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Bound to the still-empty list; later results arrive through the handler or the
		// favourites branch.
		adapter = new MyFavoriteListAdapter();
		
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				// Positions map straight onto questions, because this list has no extra marker
				// rows.
				Question question = questions.get(position);
				// Passes on the same type extra this screen was launched with.
				intent.putExtra("type", getIntent().getStringExtra("type"));
				intent.putExtra("question", question);
				intent.putExtra("doc_uid", question.getUid());
				intent.setClass(MyFavoriteActivity.this, QuestionDetailActivity.class);
				startActivity(intent);
			}
		});
		type = getIntent().getStringExtra("type");
		// Any non-null type other than the two named ones shows the hot list.
		if(type != null){
			if(type.equals("my_questions")){
				title.setText(R.string.my_ques_ans);
				helper.showProgressDialog();
				fetchMyQuestions("QA_new.php");
			}
			else if(type.equals("my_favorites")){
				title.setText(R.string.my_favourates);
				// Runs on the main thread. The code 3 message queued inside fetchFavorite is
				// handled only after onCreate returns, and by then questions already holds the
				// reversed favourites.
				questions = fetchFavorite();
				adapter.notifyDataSetChanged();
			}
			else{
				title.setText(R.string.hot_list);
				helper.showProgressDialog();
				fetchHotData("public_new.php");
			}
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		helper.createMenu(menu);
		
		return true;
	}
	
	/**
	 * On success, sends code 1 with the parsed question list as msg.obj; on error, sends -1 with
	 * no payload.
	 */
	private void fetchMyQuestions(final String api){
		HttpPostTask task = new HttpPostTask(api, 
				DataTranslator.createMyQuestionsPara(helper.getUser()), 
				new HttpPostCallback() {
			
			@Override
			public void onError(String error) {
				Message msg = new Message();
				msg.what = -1;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onCompleted(String response) {
				Log.d("5UBaby", response);			
				Message msg = new Message();
				msg.what = 1;
				msg.obj = DataTranslator.extractQuestionData(response);
				handler.sendMessage(msg);
			}
		});
		task.start();
	}
	
	/**
	 * On success, stores the parsed answers straight into the answers field and sends code 2 with
	 * no payload; on error, sends -2.
	 */
	private void fetchMyAnswer(final String api){
		HttpPostTask task = new HttpPostTask(api, 
				DataTranslator.listMyAnwsersPara(helper.getUser()), 
				new HttpPostCallback() {
			
			@Override
			public void onError(String error) {
				Message msg = new Message();
				msg.what = -2;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onCompleted(String response) {
				Log.d("5UBaby", response);			
				Message msg = new Message();
				msg.what = 2;
				answers= DataTranslator.extractListAnswersResponse(response);
				handler.sendMessage(msg);
			}
		});
		task.start();
	}
	
		
	/**
	 * Reads every myfavourite row for the_uid and copies the que_uid, qid, title, bid, username
	 * and content columns into Questions. The result comes back in reverse cursor order: rows A,
	 * B, C are returned as C, B, A.
	 */
	private ArrayList<Question> fetchFavorite(){
		SQLiteOpenHelper myHelper = new WuBabySQLHelper(this ,null,1);
		SQLiteDatabase db = myHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from myfavourite where uid="+the_uid,null);
		ArrayList<Question> favorites = new ArrayList<Question>();
		Question favorite ;
		
		while(cursor.moveToNext()){
			favorite = new Question();
			favorite.setUid(cursor.getInt(cursor.getColumnIndex("que_uid")));
			favorite.setQid(cursor.getInt(cursor.getColumnIndex("qid")));
			favorite.setSubject(cursor.getString(cursor.getColumnIndex("title")));
			favorite.setBid(cursor.getInt(cursor.getColumnIndex("bid")));
			favorite.setUsername(cursor.getString(cursor.getColumnIndex("username")));
			favorite.setCotent(cursor.getString(cursor.getColumnIndex("content")));
			favorites.add(favorite);
		}
		ArrayList<Question> favorites2 = new ArrayList<Question>();
		// With no rows, favorites2 stays empty and an empty list is returned.
		if (favorites==null || favorites.size()<1)
		{
		}
		else if (favorites.size()>=1){
			int i=0;
			for(i=favorites.size()-1;i>=0;i--)
				favorites2.add(favorites.get(i));
		}
		// The cursor and database are closed only after every row has been copied into Question
		// objects.
		cursor.close();
		db.close();
		// Code 3 makes the handler bind a new adapter once the returned list has been assigned to
		// questions.
		Message msg = new Message();
		msg.what = 3;
		handler.sendMessage(msg);
		return favorites2;
	}	
	
	
	/**
	 * Sends no user parameters. On success it posts code 4 with the parsed list; on error it posts
	 * -4.
	 */
	private void fetchHotData(final String api){
		HttpPostTask task = new HttpPostTask(api, 
				DataTranslator.createHotListPara(), 
				new HttpPostCallback() {
			
			@Override
			public void onError(String error) {
				Message msg = new Message();
				msg.what = -4;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onCompleted(String response) {
				Log.d("5UBaby", response);			
				Message msg = new Message();
				msg.what = 4;
				msg.obj = DataTranslator.extractQuestionData(response);
				handler.sendMessage(msg);
			}
		});
		task.start();
	}
	
	/**
	 * Reads the activity's questions field on every call, so it always shows whichever list is
	 * currently assigned.
	 */
	class MyFavoriteListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return questions.size();
		}

		@Override
		public Object getItem(int position) {
			return questions.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is only the position, not a qid.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			LayoutInflater  flater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

			// A recycled row is reused as is; a new row is inflated only when none is given.
			if(view == null)
				view = flater.inflate(R.layout.item_question_home, null);

			TextView title = (TextView)view.findViewById(R.id.item_question);
			title.setText(questions.get(position).getSubject());

			ImageView icon = (ImageView)view.findViewById(R.id.icon);

			// A qid of 0 picks the baodian icon. A question whose to_uid equals the current user's
			// uid gets the wait icon, and every other row gets the question icon.
			if(questions.get(position).getQid() == 0){
				icon.setImageResource(R.drawable.baodian_icon);
			}
			else if(questions.get(position).getTo_uid() == helper.getUser().getUID()){
				icon.setImageResource(R.drawable.wait);
			}
			else{
				icon.setImageResource(R.drawable.quesion_icon);
			}

			return view;
		}
	}
	/**
	 * Paired with onPause so MobclickAgent sees each period the screen is in front.
	 */
	@Override
	public void onResume(){
		super.onResume();
			MobclickAgent.onResume(this);
	    }
	@Override
	public void onPause(){
		super.onPause();
			MobclickAgent.onPause(this);
	   }
	}
