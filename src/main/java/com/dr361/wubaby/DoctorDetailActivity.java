/*
 * Shows one doctor's profile above a paged list of questions found by that doctor's uid, which is
 * read from the uid extra. onCreate shows a progress dialog and fechMy requests page 1. The
 * handler merges each page into questions and then calls fetchDocDetail, whose message 5 creates
 * the adapter on its first arrival or refreshes it later and sets the row click listener. Row 0 is
 * the profile header built from doctor; a trailing placeholder Question with qid 0 and bid 0 marks
 * that more pages may exist and is drawn as a tap-to-load row. Network callbacks only send
 * messages, and every list change happens in the handler.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dr361.wubaby.data.CommonData;
import com.dr361.wubaby.data.DataTranslator;
import com.dr361.wubaby.data.Question;
import com.dr361.wubaby.data.User;
import com.dr361.wubaby.http.HttpPostCallback;
import com.dr361.wubaby.http.HttpPostTask;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;

public class DoctorDetailActivity extends Activity {

	
	private ListView listview;

	private UIHelper helper = null;

	private Intent intent = null;

	private ArrayList<Question> questions = new ArrayList<Question>();

	private int uid = 0;

	/**
	 * The last page requested. It starts at 1, goes up before each load-more request and goes down
	 * again when that request fails.
	 */
	private int page = 1;

	/**
	 * The doctor's uid from the launching intent, or 0 when the extra is absent.
	 */
	private int doc_uid = 0;

	/**
	 * Stays false until the first profile message creates the adapter; until then message 1 must
	 * not touch adapter, which is still null.
	 */
	private boolean isInit = false;

	private QuestionListAdapter adapter;

	/**
	 * Set by the profile callback before message 5 is sent, so the header reads the latest parsed
	 * value.
	 */
	private User doctor = null;

	private int flag = 0;

	String action = "fetch_qa";
	
	int score;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_doctor_detail);
		Button doctor_detail_back1 = (Button) findViewById(R.id.doctor_detail_back4);
		doctor_detail_back1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		helper = new UIHelper(this);

		intent = getIntent();

		doc_uid = intent.getIntExtra("uid", 0);

		this.listview = (ListView) findViewById(R.id.que_list);

		this.listview.setCacheColorHint(0);

		helper.showProgressDialog();

		String doc_url = "public_new.php";

		// Only the question page is fetched here; the handler requests the profile once the page
		// arrives.
		this.fechMy(doc_url, 1);
		score = helper.getUmoney();
	}

	/**
	 * Message codes: -1 and -5 mean the question or profile fetch failed and show a toast, 1 means
	 * a question page arrived, 5 means the profile arrived, and 2 and 3 only close the dialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case -1:
				// The page that failed is asked for again on the next tap.
				if (page > 1)
					page--;
				// falls through
			case -5:
				helper.dismissProgress();
				helper.showToast(R.string.connect_error);
				break;

			case 1:
				// The page is merged here, on the main thread, where the list view reads the list.
				ArrayList<Question> tmp = (ArrayList<Question>) msg.obj;
				// An earlier placeholder is removed first so that it stays last. For example, with
				// 20 questions plus a placeholder and a new page of 20, the placeholder goes, 40
				// questions remain, and a new placeholder is added if the page was full (size at
				// least QUESTION_PAGE_SIZE).
				if (tmp != null && tmp.size() > 0) {
					if (questions.size() > 1
							&& questions.get(questions.size() - 1)
									.getQid() == 0
							&& questions.get(questions.size() - 1)
									.getBid() == 0) {
						questions.remove(questions.size() - 1);
					}

					questions.addAll(tmp);

					if (tmp.size() >= CommonData.QUESTION_PAGE_SIZE) {
						questions.add(new Question());
					}
				} else {
					// A null or empty page means no more data. The last entry is dropped when the
					// list holds more than one item, and a single remaining entry is kept.
					if (questions.size() > 1)
						questions.remove(questions.size() - 1);
				}
				if (isInit)
					adapter.notifyDataSetChanged();

				// The profile is requested again after every page, including load-more pages, and
				// its message 5 closes the dialog and refreshes the list.
				fetchDocDetail();

				break;
			case 2:
				helper.dismissProgress();

				break;
			case 3:
				helper.dismissProgress();
				break;
			case 5:
				helper.dismissProgress();

				// The adapter is created only once the first profile has arrived, so the header
				// row always has doctor to draw.
				if (!isInit) {
					adapter = new QuestionListAdapter();

					listview.setAdapter(adapter);

					isInit = true;
				} else {
					adapter.notifyDataSetChanged();

				}

				// A new listener replaces the previous one on each message 5. Position 0 is the
				// header, so position p opens questions.get(p - 1); a tap on position 3, for
				// example, opens the question at index 2.
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View view, int position, long item) {
						if (position <= questions.size()) {
							if (position == 0) {
								view.setClickable(false);
								view.setFocusable(false);
								return;
							}
							Question question = questions.get(position - 1);

							Intent intent = new Intent();
							// Question is sent as an extra, so it must be Serializable or
							// Parcelable.
							intent.putExtra("question", question);
							Log.d("5UBaby", "content:"
									+ question.getCotent());
							Log.d("5UBaby", "category:"
									+ question.getDr_category1());
							intent.putExtra("doc_uid", doc_uid);
							intent.setClass(DoctorDetailActivity.this,
									QuestionDetailActivity.class);

							startActivity(intent);
						} else {
							Log.e("5UBaby",
									"The questions data seems missing....");
						}
					}
				});

				break;
				
			default :
				break;
			}
		}
	};

	/**
	 * Posts the current user and doc_uid to user_new.php. On success it stores the parsed doctor
	 * and then sends 5; on error it sends -5, so the dialog closes with a toast.
	 */
	private synchronized void fetchDocDetail() {

		HttpPostTask task = new HttpPostTask(

		"user_new.php", DataTranslator.getUserDoc(
				helper.getUser(), doc_uid),

		new HttpPostCallback() {

			@Override
			public void onError(String error) {

				Message msg = new Message();
				msg.what = -5;
				handler.sendMessage(msg);

				flag = 0;
			}

			@Override
			public void onCompleted(String result) {
				System.out.println("医生详细"+" 有点问题"+result);
				flag = 1;

				doctor = DataTranslator.extractGetUserDocResponse(result);

				Message msg = new Message();
				Log.d("5UBaby", " fetch doctor detail completed ");
				msg.what = 5;
				handler.sendMessage(msg);
			}

		});

		task.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		helper.createMenu(menu,doc_uid );
		return true;
	}

	/**
	 * Gender 1 selects doctor_m and 0 selects doctor_w; any other value leaves the image
	 * background unchanged.
	 */
	private void setTextMessage(ImageView doctorImage, TextView doctorName,
			TextView doctorHospital, TextView doctorPosition,
			TextView doctorFollow, TextView doctorProfession) {

		if (doctor.getGender() == 1) {
			doctorImage.setBackgroundResource(R.drawable.doctor_m);
		} else if (doctor.getGender() == 0) {
			doctorImage.setBackgroundResource(R.drawable.doctor_w);
		}
		doctorName.setText(doctor.getRealName());
		doctorHospital.setText("医院:" + doctor.getHospital_name());
		doctorPosition.setText("职称:" + doctor.getPosition_title());
		doctorFollow.setText("关注:" + doctor.getFans_count());
		doctorProfession.setText("擅长:" + doctor.getExpert_field());

	}

	/**
	 * The page parameter shadows the field, so the value sent is whatever the caller passes. The
	 * parsed list goes to the handler as message 1, which also accepts it null or empty.
	 */
	private void fechMy(String url, int page) {

		HttpPostTask task = new HttpPostTask(url, DataTranslator
				.createSearchAllbyDoctorPara(doc_uid, page),
				new HttpPostCallback() {

					@Override
					public void onCompleted(String result) {

						Log.d("5UBaby", result);

						Message msg = new Message();

						msg.what = 1;

						msg.obj = DataTranslator
								.extractQuestionData(result);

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
	 * A new header is inflated on every call, so it shows the current doctor whenever the list
	 * redraws.
	 */
	private View createDoctorDetailView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.item_doctor_detail, null);

		ImageView doctorImage = (ImageView) view.findViewById(R.id.doctor_detail_pic);
		TextView doctorName = (TextView) view.findViewById(R.id.doctor_detail_name);
		TextView doctorHospital = (TextView) view.findViewById(R.id.doctor_detail_hospital);
		TextView doctorPosition = (TextView) view.findViewById(R.id.doctor_detail_position);
		TextView doctorFollow = (TextView) view.findViewById(R.id.doctor_detail_followers);
		TextView doctorProfession = (TextView) view.findViewById(R.id.doctor_detail_profession);
		setTextMessage(doctorImage, doctorName, doctorHospital, doctorPosition,
				doctorFollow, doctorProfession);

		return view;
	}

	/**
	 * position is already an index into questions. For the icon, qid 0 gets baodian_icon, a
	 * question whose to_uid equals doc_uid gets wait, and any other question gets quesion_icon.
	 */
	private View getQuestionView(int position) {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.item_question, null);

		TextView title = (TextView) view.findViewById(R.id.item_question);
		TextView item_user = (TextView) view.findViewById(R.id.item_user);
		TextView item_time = (TextView) view.findViewById(R.id.item_time);
		TextView item_answers = (TextView) view.findViewById(R.id.item_answers);
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		if (questions.get(position).getQid() == 0) {
			icon.setImageResource(R.drawable.baodian_icon);
		} else if (questions.get(position).getTo_uid() == doc_uid ) {
			icon.setImageResource(R.drawable.wait);
		} else {
			icon.setImageResource(R.drawable.quesion_icon);
		}
		title.setText(questions.get(position).getSubject());

		item_user.setText(questions.get(position).getUsername() + " ");

		item_time.setText(helper.getTimeDesc(questions.get(position)
				.getDateline()));

		// For example, replyCnt 3 and viewCnt 10 give "回复3 浏览10"; when qid is 0 the reply part is
		// empty, leaving " 浏览10".
		item_answers
				.setText((questions.get(position).getQid() == 0 ? ""
						: ("回复" + String.valueOf(questions.get(position)
								.getReplyCnt()))) + " 浏览"
						+ String.valueOf(questions.get(position).getViewCnt()));

		return view;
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

	class QuestionListAdapter extends BaseAdapter {

		ProgressBar progress;

		/**
		 * One extra row holds the doctor header.
		 */
		public int getCount() {

			return questions.size() + 1;
		}

		public Object getItem(int position) {
			// The header row has no item, so position 0 returns null.
			return position > 0 ? questions.get(position - 1) : null;
		}

		public long getItemId(int position) {
			// Returns the qid for positions 1 through size-1, and otherwise the position itself;
			// that covers the header (0) and the last row.
			return position > 0 && position < questions.size() ? questions
					.get(position - 1).getQid() : position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			// convertView is ignored and every row is inflated anew.
			if (position == 0) {
				view = createDoctorDetailView();

			} else if (position == questions.size()
					&& questions.size() > 0
					&& questions.get(questions.size() - 1).getBid() == 0
					&& questions.get(questions.size() - 1).getQid() == 0) {

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				view = inflater.inflate(R.layout.item_progress, null);

				// The field keeps the most recently built load-more bar, which the click below
				// shows.
				progress = (ProgressBar) view.findViewById(R.id.progress);

				progress.setDrawingCacheBackgroundColor(getResources().getColor(R.color.black));

				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.d("5UBaby", "request new data from server...");
						// The page advances before the request. Its success message 1 also
						// refetches the doctor profile.
						page++;

						Log.d("5UBaby", "page" + page);

						progress.setVisibility(View.VISIBLE);

						fechMy("public_new.php", page);

					}
				});

			} else {
				view = getQuestionView(position - 1);
			}
			return view;
		}

		public ProgressBar getProgress() {
			return progress;
		}
	}
}
