/*
 * Shows a paged list of questions or baodian entries; the intent action picks the source: a system
 * search, keyword searches, or listings by doctor or by category. fetchData builds the request
 * parameters for a page and starts an HttpPostTask. Its callback parses the reply and posts it to
 * the handler, which appends it to the shared questions list. After a full page, an empty Question
 * is kept as the last row. The adapter draws that row as a tap-to-load row, which raises page and
 * calls fetchData again. When a fetch fails, the handler lowers page again.
 */
package com.dr361.wubaby;

import android.app.Activity;
import android.app.SearchManager;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dr361.wubaby.data.CommonData;
import com.dr361.wubaby.data.DataTranslator;
import com.dr361.wubaby.data.Question;
import com.dr361.wubaby.http.HttpPostCallback;
import com.dr361.wubaby.http.HttpPostTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class QuestionBrowseActivity extends Activity {
	/**
	 * Holds every page loaded so far. The last entry may be the marker row, whose qid and bid are
	 * both 0.
	 */
	private ArrayList<Question> questions;
	private ListView listview;
	private QuestionListAdapter adapter;
	private UIHelper helper;
	private TextView title;
	private ImageButton btnSearch;
	private Button question_back2;
	/**
	 * Shown only when nothing has loaded; fetchData sets its text for each action.
	 */
	private TextView defalut = null;
	/**
	 * Next page to request, starting at 1. It rises when the marker row is tapped and falls back
	 * on failure.
	 */
	private int page = 1;
	/**
	 * Set in onCreate before the first fetchData call, because fetchData and the handler both
	 * compare against it.
	 */
	private String action;

	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				// The page is merged here, on the main thread, where the list view reads the list.
				ArrayList<Question> tmp = (ArrayList<Question>) msg.obj;
				if(tmp!=null && tmp.size()>0){
					// The old marker is dropped before the new page is appended, so at most one
					// marker is ever at the end. The size>1 check means a list with a single row
					// never has that row removed.
					if(questions.size()>1 && questions.get(questions.size()-1).getQid()==0 && questions.get(questions.size()-1).getBid()==0){
						questions.remove(questions.size() - 1);
					}
					questions.addAll(tmp);
					// Pages hold 6 items. A full page means more may follow, so a marker is
					// appended. For example, 6 items plus the marker give 7 rows. If the next page
					// has 4 items, the marker is removed and 10 rows remain with no marker. Only the
					// actions that send the page get one; the others always answer the same list.
					if(CommonData.QUESTION_PAGE_SIZE == tmp.size() && (action.equals("search_doctor") || action.equals("fetch_baodian") || action.equals("fetch_qa"))){
						//still have more data...
						questions.add(new Question());
					}
				}
				else if (questions.size()>1){
					// An empty or missing page ends paging, so the trailing row, which after a
					// full page is the marker, is removed.
					questions.remove(questions.size() - 1);
				}
				adapter.notifyDataSetChanged();
				// This is the spinner of the marker row that was tapped. It is hidden whether or
				// not new rows came back.
				ProgressBar progress = adapter.getProgress();
				if(progress != null){
					progress.setVisibility(View.GONE);
				}
				// The empty-state text appears only when the whole list is empty, not when just
				// the latest page is.
				if(questions==null || questions.size() < 1)
					defalut.setVisibility(View.VISIBLE);
					break;
			case -1:
				// The page that failed is asked for again on the next tap.
				if(page > 1)
					page--;
				helper.showToast(R.string.exception_io);
				break;
			}
			// Runs after every message code, so the progress dialog from onCreate is closed on
			// success and on failure.
			helper.dismissProgress();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_question_list);
		listview = (ListView)findViewById(R.id.list);
		helper = new UIHelper(this);
		title = (TextView)findViewById(R.id.title);
		defalut = (TextView)findViewById(R.id.default_text);
		questions = new ArrayList<Question>();

		question_back2 = (Button)findViewById(R.id.question_back2);
		question_back2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		//search_button 
		btnSearch = (ImageButton)findViewById(R.id.button_search);
		btnSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears any empty-state text before a new search is started.
				defalut.setVisibility(View.GONE);
				onSearchRequested();
			}
		});
		
		adapter = new QuestionListAdapter();
		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A position past the end of the list is only logged; nothing is opened.
				if(position < questions.size()){
					
					Question question = questions.get(position);
					Intent intent = new Intent();
					intent.putExtra("question", question);
					intent.putExtra("doc_uid", questions.get(position).getUid());
					intent.setClass(QuestionBrowseActivity.this, QuestionDetailActivity.class);
					startActivity(intent);
				}
				else
					Log.e("5UBaby", "The questions data seems missing....");

			}
		});

		// Must be read before fetchData, which branches on the action.
		action = getIntent().getAction();
		// The dialog stays up until the handler receives the first result or error.
		helper.showProgressDialog();
		fetchData(page);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		helper.createMenu(menu);

		return true;
	}

	/**
	 * The parameter shadows the field. Only the search_doctor, fetch_baodian and fetch_qa branches
	 * send it in their request parameters.
	 */
	private void fetchData(int page){
		Intent intent = getIntent();
		List<NameValuePair> paras = null;
		String api = "";
		// A non-empty catname extra becomes the title; otherwise the layout's own title stays.
		if(intent.getStringExtra("catname")!=null && intent.getStringExtra("catname").length()>0){
			title.setText(intent.getStringExtra("catname"));
		}
		// The system search action is tested first, with a comparison that does not fail on a null
		// action.
		if(Intent.ACTION_SEARCH.equals(intent.getAction())){
			Log.d("5UBaby", "System Search....");
			api = "QA_new.php";
			String keyword = intent.getStringExtra(SearchManager.QUERY);
			paras = DataTranslator.createSearchQuestionsPara(helper.getUser(), keyword);
			System.out.println("2"+paras);
			defalut.setText(R.string.search_defalut);
		}
		else if(action.equals("search_all")){
			Log.d("5UBaby", "Search all....");
			api = "public_new.php";
			String keyword = intent.getStringExtra("keyword");
			paras = DataTranslator.createSearchAllPara(keyword);
			defalut.setText(R.string.search_defalut);
		}
		else if(action.equals("search_baodian")){
			Log.d("5UBaby", "Search baodian....");
			api = "bd_new.php";
			String keyword = intent.getStringExtra("keyword");
			paras = DataTranslator.createSearchBaodianPara(keyword);
			defalut.setText(R.string.search_defalut);
		}
		else if(action.equals("search_qa")){
			api = "QA_new.php";
			String keyword = intent.getStringExtra("keyword");
			Log.d("5UBaby", "Search QA...."+keyword);
			paras = DataTranslator.createSearchQuestionsPara(helper.getUser(), keyword);
			defalut.setText(R.string.search_defalut);
		}
		else if(action.equals("search_doctor")){
			Log.d("5UBaby", "Search Doctor....");
			api = "public_new.php";
			int uid = intent.getIntExtra("uid", 0);
			
			paras = DataTranslator.createSearchAllbyDoctorPara(uid, page);
			defalut.setText(R.string.no_data_defalut);
		}
		else if(action.equals("fetch_baodian")){
			Log.d("5UBaby", "Featch Baodian....");
			api = "bd_new.php";
			int catid = intent.getIntExtra("catid", 0);
			paras = DataTranslator.createListBaodianPara(catid, page);
			defalut.setText(R.string.no_data_defalut);
		}
		else if(action.equals("fetch_qa")){
			Log.d("5UBaby", "Featch QA....");
			api = "QA_new.php";
			int catid = intent.getIntExtra("catid", 0);
			paras = DataTranslator.createListQuestionsPara(helper.getUser(), catid, page);
			defalut.setText(R.string.no_data_defalut);
		}

		// On success the callback posts code 1 with the parsed page; on error it posts -1 with no
		// payload.
		HttpPostTask task = new HttpPostTask(api, 
				paras, 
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
				ArrayList<Question> tmp;
				// Only the two baodian actions use the baodian parser; every other action uses the
				// question parser.
				if(action.equals("fetch_baodian") || action.equals("search_baodian"))
					tmp = DataTranslator.extractBaodianData(response);
				else
					tmp = DataTranslator.extractQuestionData(response);
				msg.obj = tmp;
				handler.sendMessage(msg);
			}
		});
		task.start();
	}

	/**
	 * Inflates a new row on each call, without recycling, and fills in the subject, user name,
	 * time text and counts for that position.
	 */
	private View getQuestionView(int position){

		LayoutInflater  flater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = flater.inflate(R.layout.item_question, null);

		TextView title = (TextView)view.findViewById(R.id.item_question);
		TextView item_user = (TextView)view.findViewById(R.id.item_user);
		TextView item_time = (TextView)view.findViewById(R.id.item_time);
		TextView item_answers = (TextView)view.findViewById(R.id.item_answers);
		ImageView icon = (ImageView)view.findViewById(R.id.icon);

		title.setText(questions.get(position).getSubject());
		item_user.setText(questions.get(position).getUsername());
		item_time.setText(helper.getTimeDesc(questions.get(position).getDateline()));
		
		
		// Rows with a qid of 0 show only a view count; the other two cases show reply and view
		// counts.
		if(questions.get(position).getQid() == 0){
			icon.setImageResource(R.drawable.baodian_icon);
			item_answers.setText(" 浏览" + String.valueOf(questions.get(position).getViewCnt()) + " ");
		}
		else if(questions.get(position).getTo_uid() == helper.getUser().getUID()){
			icon.setImageResource(R.drawable.wait);
			item_answers.setText("回复" + String.valueOf(questions.get(position).getReplyCnt()) + "  浏览" + String.valueOf(questions.get(position).getViewCnt()) + " ");
		}
		else{
			icon.setImageResource(R.drawable.quesion_icon);
			item_answers.setText("回复" + String.valueOf(questions.get(position).getReplyCnt()) + "  浏览" + String.valueOf(questions.get(position).getViewCnt()) + " ");
		}

		return view;
	}
	
	class QuestionListAdapter extends BaseAdapter {

		/**
		 * Spinner of the most recently built marker row; null until the first marker row is drawn.
		 */
		ProgressBar progress;
		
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
			// Ids are qids, so the marker row and any other row with qid 0 report id 0.
			return questions.get(position).getQid();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			// A row is the marker only if it is last, has qid and bid both 0, and the list holds
			// more than one row; these are the same tests the handler uses.
			if(position == questions.size() - 1 
					&& questions.size()>1 
					&& questions.get(questions.size() - 1).getQid()==0
					&& questions.get(questions.size()-1).getBid()==0){
				//last position
				LayoutInflater  flater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				// The row passed in is discarded, so the marker view is never a reused question
				// row.
				view = flater.inflate(R.layout.item_progress, null);
				progress = (ProgressBar)view.findViewById(R.id.progress);
				view.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Log.d("5UBaby", "request new data from server...");
						// The field is raised before fetching; the handler lowers it again if this
						// request fails.
						page++;
						progress.setVisibility(View.VISIBLE);
						fetchData(page);
					}
				});
			}
			else{
				// Question rows also ignore the recycled view and get a freshly inflated one.
				view = getQuestionView(position);
			}
			return view;
		}
		
		/**
		 * Lets the handler hide the spinner once the requested page has been handled.
		 */
		public ProgressBar getProgress(){
			return progress;
		}
	}
}
