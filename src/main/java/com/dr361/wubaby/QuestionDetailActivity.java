/*
 * Shows one question, or a reference entry when its bid is non-zero, as a list whose row 0 is the
 * question header and whose later rows are its answers. Answers are fetched, posted and marked
 * best through HttpPostTask requests. Their callbacks pass results back as Messages whose what
 * code selects the UI update made in handler. Favourites are kept in the local SQLite table
 * myfavourite, keyed by user id, qid, bid and title. A doctor's profile is fetched to back the
 * tappable label in the header.
 */
package com.dr361.wubaby;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dr361.wubaby.data.Answer;
import com.dr361.wubaby.data.DataTranslator;
import com.dr361.wubaby.data.Question;
import com.dr361.wubaby.data.User;
import com.dr361.wubaby.data.WuBabySQLHelper;
import com.dr361.wubaby.http.HttpPostCallback;
import com.dr361.wubaby.http.HttpPostTask;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The list view, the header row and the favourite button all read the shared answers and question
 * fields, and handler is the only place where request results are applied.
 */
public class QuestionDetailActivity extends Activity {

	/**
	 * True when any loaded answer has isBest == 1. It is recomputed on every list load and hides
	 * the set-best button on the other rows.
	 */
	private boolean isBestSet = false;
	/**
	 * Index 0 holds an empty Answer that reserves the header row, so real answers start at index 1
	 * and their index equals their floor number.
	 */
	ArrayList<Answer> answers = new ArrayList<Answer>();
	private Question question;
	private AnswerListAdapter adapter;
	private ListView listview;
	private ImageButton btnAsk;
	private Button btn_answer;
	private TextView title;
	/**
	 * Logged-in user id as text, spliced into the favourite queries as the uid value.
	 */
	private String the_uid = null;
	/**
	 * Doctor id from the intent, 0 when absent; sent by fetchDocDetail.
	 */
	private int doc_uid = 0;
	private String time_limit = null;
	private EditText question_content = null;
	private LayoutInflater flater = null;
	/**
	 * Header view. For bid entries it is inflated once in onCreate and reused by
	 * createQuestionView; for plain questions it is inflated again on each header build.
	 */
	private View view = null;
	private TextView reply_browse = null;
	private Button favourite = null;
	private TextView author = null;
	private TextView read = null;

	private String type = null;

	private EditText edit_answer;
	private UIHelper helper;
	/**
	 * Message codes: -1 failure of an answer, list or set-best request; -4 reference content
	 * failure; -5 doctor fetch failure; 1 new answer list; 2 post result; 3 set-best result; 4
	 * reference content ready; 5 doctor loaded.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				helper.showToast(R.string.exception_io);
				helper.dismissProgress();
				// Re-enables the answer button that the click handler disabled before posting.
				btn_answer.setClickable(true);
				break;
			case -2:
			case -3:
			case -4:
			case -5:
				helper.dismissProgress();
				// After a failure the label still prompts for login on tap but opens no doctor
				// page.
				reply_browse.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (!helper.isLogin()) {
							helper.showToast(R.string.login_please);
							System.out.println("ddddd");
						}
					}
				});
				break;

			case 1:
				// The new list is taken here, on the main thread, where the list view reads it.
				answers = (ArrayList<Answer>) msg.obj;
				// The best flag is refreshed before notifying, so the rebuilt rows decide button
				// visibility from the new list.
				isBestSet();
				helper.dismissProgress();
				adapter.notifyDataSetChanged();
				break;
			case 2:
				int ret = msg.getData().getInt("ret");
				helper.dismissProgress();
				// A non-zero ret reloads the list, so the new answer appears without leaving the
				// screen.
				onReturn(ret);

				edit_answer.setText("");
				btn_answer.setClickable(true);
				break;
			case 3:
				ret = msg.getData().getInt("ret");// 设为最佳答案的结果
				helper.dismissProgress();
				onReturn(ret);
				break;
			case 4:
				// bdContent was written by the request callback before this message was sent.
				question_content.setText(bdContent);
				helper.dismissProgress();
				break;
			case 5:
				// The doctor's real name replaces the label text only when it is non-empty.
				if (doctor.getRealName() != null && doctor.getRealName().length() != 0) {
					reply_browse.setText(doctor.getRealName());
				}

				reply_browse.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (!helper.isLogin()) {
							helper.showToast(R.string.login_please);
							System.out.println("ddddd");
						} else {
							// Opens the doctor page only when the label is not the bare doctor
							// prefix and at least one of hospital, position or expert field is
							// present.
							if (!reply_browse.getText().toString().equals("医生:|") && (doctor != null)
									&& ((doctor.getHospital_name() != null)
											|| (doctor.getPosition_title() != null) || (doctor
											.getExpert_field() != null))) {
								Intent intent = new Intent(
										QuestionDetailActivity.this,
										DoctorDetailActivity.class);
								intent.putExtra("uid", doctor.getUID());
								intent.putExtra("username",
										doctor.getUserName());
								intent.putExtra("doc_uid", doctor.getUID());
								intent.putExtra("password",
										doctor.getPassword());
								intent.putExtra("doctor_gender",
										doctor.getGender());
								// This extra carries the question's username, not a field of the
								// doctor.
								intent.putExtra("doctor_name",
										question.getUsername());
								intent.putExtra("doctor_hospital",
										doctor.getHospital_name());
								intent.putExtra("doctor_position",
										doctor.getPosition_title());
								intent.putExtra("doctor_follow",
										doctor.getFans_count());
								intent.putExtra("doctor_profession",
										doctor.getExpert_field());
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}

						}
					}
				});
				helper.dismissProgress();
				break;
			default:
				break;
			}
		}

	};
	/**
	 * Set by the fetchDocDetail callback and read by the case 5 label and listener.
	 */
	private User doctor = null;
	/**
	 * 1 after a successful doctor fetch, 0 after a failed one.
	 */
	private int flag = 0;
	/**
	 * Set before the reference content request, so repeated header rebuilds start it only once.
	 */
	private boolean isGetContent = false;
	private String bdContent = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		helper = new UIHelper(this);
		the_uid = String.valueOf(helper.getUser().getUID());
		Intent intent = getIntent();
		question = (Question) intent.getSerializableExtra("question");
		type = intent.getStringExtra("type");
		doc_uid = intent.getIntExtra("doc_uid", 0);
		time_limit = intent.getStringExtra("time_limit");// 预约的时间
		// Without a question no layout is set and the activity stays blank.
		if (question == null) {
			Log.e("5UBaby",
					"question is not passed in, no way to show the detail!");
		} else {
			setContentView(R.layout.act_question_detail);
			Button question_detail_back1 = (Button) this
					.findViewById(R.id.question_detail_back1);
			question_detail_back1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					QuestionDetailActivity.this.finish();
				}
			});
			title = (TextView) findViewById(R.id.title);
			this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			flater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// 如果该问题有百科或者宝典，要把信息显示出来。
			if (question.getBid() != 0) {
				view = flater.inflate(R.layout.item_baodian_content, null);
				favourite = (Button) findViewById(R.id.button_favourite);
				favourite.setVisibility(Button.VISIBLE);
				reply_browse = (TextView) findViewById(R.id.reply_browse);
				reply_browse.setVisibility(TextView.VISIBLE);
				author = (TextView) findViewById(R.id.author);
				read = (TextView) findViewById(R.id.read);
				author.setVisibility(TextView.VISIBLE);
				read.setVisibility(TextView.VISIBLE);

				// Sets the starting label from the database before any tap.
				checkFavourite(favourite);

				Log.d("5UBaby", "set onClick");
				favourite.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (!helper.isLogin()) {
							helper.showToast(R.string.login_please);
						} else {
							if (isFavourite()) {
								Log.d("5UBaby", "remove favourite");
								removeFavourite();
							} else {
								Log.d("5UBaby", "set favourite");
								setFavourite();
							}
							// Re-reads the database after the change so the label matches the
							// stored state.
							checkFavourite(favourite);
						}
					}
				});
				fetchDocDetail();
				Log.e("5UBaby", "fetchDocDetail");

			}

			edit_answer = (EditText) findViewById(R.id.edit_answer);

			btnAsk = (ImageButton) findViewById(R.id.button_add);
			btnAsk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent ask = new Intent();
					ask.setClass(QuestionDetailActivity.this,
							WriteQuestionActivity.class);
					startActivity(ask);
				}
			});

			btn_answer = (Button) findViewById(R.id.button_answer);
			// The answer button is optional in the layout, so its listener is wired only when it
			// exists.
			if (btn_answer != null) {
				btn_answer.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!helper.isLogin()) {
							edit_answer.setHint(R.string.login_please);
							helper.showToast(R.string.login_please);
						} else {
							String answer_content = edit_answer.getText()
									.toString().trim();
							if (answer_content.length() == 0) {
								helper.showToast(R.string.post_content_non_zero);
								edit_answer.requestFocus();
							} else {
								if (v.getId() == btn_answer.getId()) {
									// Stays disabled until handler case 2 or -1 re-enables it,
									// which blocks double posts while a request is pending.
									btn_answer.setClickable(false);
								}
								answer(answer_content);
							}
						}
					}
				});
			}

			listview = (ListView) findViewById(R.id.list);
			adapter = new AnswerListAdapter();
			listview.setAdapter(adapter);
			listview.setCacheColorHint(0);

			title.setText(question.getSubject());
			// A qid of 0 has no answers to fetch. The answer area is hidden and one empty Answer
			// is added, so the list shows only the header row.
			if (question.getQid() != 0) {
				helper.showProgressDialog();
				fetchAnswers();
			} else {
				fetchDocDetail();
				Log.e("5UBaby", "fetchDocDetail");
				this.findViewById(R.id.answer_area).setVisibility(View.GONE);
				answers.add(new Answer());
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		helper.createMenu(menu);
		return true;
	}

	/**
	 * ret 0 means failure. Any other value, e.g. 1, reloads the answers and shows the saved toast.
	 */
	private void onReturn(int ret) {
		if (ret == 0) {
			helper.showToast(R.string.tips_failed);
		} else {
			fetchAnswers();
			helper.showToast(R.string.tips_saved);
		}

	}

	// 点击回复
	private void answer(String content) {
		// With no qid there is nothing to answer, so the button is only re-enabled.
		if (question.getQid() == 0) {
			btn_answer.setClickable(true);
		} else {
			// The callback carries the parsed result to handler as what 2, with ret in the data
			// bundle.
			HttpPostTask task = new HttpPostTask("QA_new.php",
					DataTranslator.createAnswersPara(helper.getUser(), question
							.getQid(), content), new HttpPostCallback() {

						@Override
						public void onCompleted(String response) {
							Log.d("5UBaby", response);
							int ret = DataTranslator
									.extractAnswerResponse(response);
							Message msg = new Message();
							Bundle bundle = new Bundle();
							bundle.putInt("ret", ret);
							msg.what = 2;
							msg.setData(bundle);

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
	}

	/**
	 * The callback records the result in flag and doctor, then signals handler with what 5, or
	 * with -5 on error.
	 */
	private synchronized void fetchDocDetail() {

		HttpPostTask task = new HttpPostTask("user_new.php",
				DataTranslator.getUserDoc(helper.getUser(), doc_uid),
				new HttpPostCallback() {

					@Override
					public void onError(String error) {
						Message msg = new Message();
						msg.what = -5;
						handler.sendMessage(msg);

						flag = 0;
					}

					@Override
					public void onCompleted(String response) {
						flag = 1;
						doctor = DataTranslator
								.extractGetUserDocResponse(response);
						Message msg = new Message();
						Log.d("5UBaby", " fetch doctor detail completed ");
						msg.what = 5;
						handler.sendMessage(msg);
					}

				});
		task.start();
	}

	/**
	 * Stops at the first answer with isBest == 1. An empty list leaves the flag false.
	 */
	private void isBestSet() {
		isBestSet = false;
		Iterator<Answer> iterator = answers.iterator();
		while (iterator.hasNext()) {
			Answer answer = iterator.next();
			if (answer.getIsBest() == 1) { // 是否设了最佳答案
				isBestSet = true;
				break;
			}
		}
	}

	/**
	 * Runs only for a non-zero qid and delivers the list to handler as what 1, or -1 on error.
	 */
	private void fetchAnswers() {

		if (question.getQid() != 0) {
			HttpPostTask task = new HttpPostTask("QA_new.php",
					DataTranslator.createListAnswersPara(helper.getUser(),
							question.getQid()), new HttpPostCallback() {

						@Override
						public void onCompleted(String response) {

							Log.d("5UBaby", response);
							ArrayList<Answer> list = DataTranslator
									.extractListAnswersResponse(response);
							// Prepends the header entry, e.g. 3 parsed answers give 4 rows, with
							// the answers at indexes 1 to 3.
							list.add(0, new Answer());

							Message msg = new Message();
							msg.what = 1;
							msg.obj = list;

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
	}

	/**
	 * The set-best result reaches handler as what 3. A non-zero ret there reloads the list, which
	 * refreshes isBestSet.
	 */
	private void setBest(int aid) {

		HttpPostTask task = new HttpPostTask("QA_new.php",
				DataTranslator.createSetBestAnwserPara(helper.getUser(), aid),
				new HttpPostCallback() {

					@Override
					public void onCompleted(String response) {
						Log.d("5UBaby", response);
						Message msg = new Message();
						msg.what = 3;

						int ret = DataTranslator.extractSetBestResponse(response);
						Log.d("5UBaby", "ret is " + ret + " after extract");

						Bundle bundle = new Bundle();
						bundle.putInt("ret", ret);
						msg.setData(bundle);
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
	 * Row count follows answers directly. getView ignores the recycled view and builds a new one
	 * for each call.
	 */
	class AnswerListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return answers.size();
		}

		@Override
		public Object getItem(int position) {
			return answers.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row 0's id comes from the empty header Answer.
			return answers.get(position).getAid();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Row 0 is always the question header.
			if (position == 0) {
				return createQuestionView();
			} else {
				return createAnswersView(position);
			}
		}

	}

	/**
	 * For bid 0 this inflates the question row and binds that row's favourite button and label.
	 * For reference entries it reuses the view and widgets set up in onCreate.
	 */
	private View createQuestionView() {
		if (question.getBid() == 0) {
			view = flater.inflate(R.layout.item_question_content, null);
			final Button btnFavourite = (Button) view
					.findViewById(R.id.button_favourite);
			reply_browse = (TextView) view.findViewById(R.id.reply_browse);

			checkFavourite(btnFavourite);

			Log.d("5UBaby", "set onClick");
			btnFavourite.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!helper.isLogin()) {
						helper.showToast(R.string.login_please);
					} else {
						if (isFavourite()) {
							Log.d("5UBaby", "remove favourite");
							removeFavourite();
							btnFavourite.setText("收藏");
						} else {
							Log.d("5UBaby", "set favourite");
							setFavourite();
							btnFavourite.setText("已收藏");
						}
					}
				}
			});

		}

		TextView question_title = (TextView) view
				.findViewById(R.id.question_title);
		question_content = (EditText) view.findViewById(R.id.question_content);
		TextView user_time = (TextView) view.findViewById(R.id.user_time);

		if (question != null) {
			question_title.setText(question.getSubject());
			user_time.setText(question.getUsername() + " "
					+ helper.getTimeDesc(question.getDateline()));// 时间
			// The reply count subtracts the header entry, e.g. answers.size() of 4 shows 3
			// replies.
			reply_browse.setText("回复" + (answers.size() - 1) + "  浏览"
					+ question.getViewCnt());
			// Hides the counter when there are no replies and no views.
			if ((answers.size() == 0 || answers.size() - 1 == 0)
					&& question.getViewCnt() == 0) {
				reply_browse.setVisibility(TextView.GONE);
			}
			if (question.getBid() == 0) {
				question_content.setText(question.getCotent());
			} else {
				// For reference entries the label shows the author, with a fixed name when the
				// username is null. The read view stays blank when the view count is 0.
				author.setText("作者:");
				reply_browse.setVisibility(TextView.VISIBLE);
				reply_browse
						.setText(question.getUsername() == null ? "康乐诊所"
								: question.getUsername());
				read.setText(question.getViewCnt() == 0 ? "  " : " 浏览:"
						+ question.getViewCnt());
				// Content carried by the question is shown at once. Otherwise it is fetched once,
				// and handler case 4 fills it in.
				if (question.getCotent() != null) {

					question_content.setText(question.getCotent());
				} else if (!isGetContent) {
					getBaodianContent(question.getBid());
				}
			}
		}
		return view;
	}

	/**
	 * Sets the button text from whether a matching favourite row exists.
	 */
	private void checkFavourite(Button favourite) {
		if (isFavourite()) {
			favourite.setText("已收藏");
			Log.d("5UBaby", "favourite.setText(已收藏)");
		} else {
			favourite.setText("收藏");
			Log.d("5UBaby", "favourite.setText(收藏)");
		}
	}

	/**
	 * position is also the floor number shown, since position 0 is taken by the question row.
	 */
	private View createAnswersView(int position) {

		// Inflates a new row on every call, as the adapter does not reuse views.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.posts_list_item, null);

		ImageView icon = (ImageView) view.findViewById(R.id.userImage);
		// userType 1 marks a doctor. The icon follows gender, 1 giving doctor_m, and a tap opens
		// that answerer's doctor page.
		if (answers.get(position).getUserType() == 1) {
			icon
					.setImageResource(answers.get(position).getUserGender() == 1 ? R.drawable.doctor_m
							: R.drawable.doctor_w);

			final Answer answer = answers.get(position);
			icon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if (!helper.isLogin()) {
						helper.showToast(R.string.login_please);
					} else {
						Intent intent = new Intent();
						intent.putExtra("uid", answer.getUid());
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.setClass(QuestionDetailActivity.this,
								DoctorDetailActivity.class);

						startActivity(intent);
					}
				}
			});

		} else {
			icon.setImageResource(R.drawable.renzhengyonghu);
		}

		TextView content = (TextView) view.findViewById(R.id.answer_content);
		TextView publishUser = (TextView) view.findViewById(R.id.publishuser);
		TextView publishTime = (TextView) view.findViewById(R.id.publishtime);
		TextView storeyNum = (TextView) view.findViewById(R.id.storeyNum);
		publishUser.setText(answers.get(position).getUsername());
		publishTime.setText(helper.getTimeDesc(answers.get(position).getDateline()));
		// The floor label uses the list position, e.g. position 2 shows "-->2楼".
		storeyNum
				.setText("-->" + String.valueOf(position)
						+ "楼");
		content.setText(answers.get(position).getContent());
		Button share = (Button) view.findViewById(R.id.button_share);
		// The position is captured so the share and best listeners act on this row's answer.
		final int id = position;
		share.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				share(answers.get(id));
			}
		});

		Button best = (Button) view.findViewById(R.id.button_best);
		// The button starts visible with a listener attached, and the block below settles its
		// final state.
		best.setVisibility(View.VISIBLE);
		best.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!helper.isLogin()) {
					helper.showToast(R.string.login_please);
				} else {
					// Asks for confirmation first, then sends this answer's aid to setBest.
					new AlertDialog.Builder(QuestionDetailActivity.this)
							.setTitle("最佳答案")
							.setMessage("确定要设此问题为最佳答案吗?")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface arg0, int arg1) {
											setBest(answers.get(id).getAid());
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.cancel();
										}
									}).show();
				}
			}
		});

		// The best answer keeps a disabled badge. The asker, matched by uid or trimmed username,
		// gets an enabled button only while no best exists. Everyone else sees no button.
		if (answers.get(position).getIsBest() == 1) {
			best.setVisibility(View.VISIBLE);
			best.setBackgroundResource(R.drawable.zuijia_best);
			best.setEnabled(false);
		} else if (helper.getUser() != null
				&& (helper.getUser().getUID() == question.getUid()
						|| (question.getUsername() != null && helper.getUser()
								.getUserName().trim().equals(
										question.getUsername().trim())))
				&& !isBestSet) {
			Log.e("5UBaby", "UserName:" + question.getUsername());
			best.setVisibility(View.VISIBLE);
			best.setEnabled(true);
		} else {
			best.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Sends the question text and the answer text as plain text through the system chooser.
	 */
	private void share(Answer answer) {
		Log.d("5UBaby", "Share " + answer.getContent());
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, question.getSubject());
		intent.putExtra(Intent.EXTRA_TEXT, "问题:" + question.getCotent()
				+ "\n回复:" + answer.getContent()
				+ "\n康乐诊所，呵护全家健康！http://www.kangle-clinic.example");
		startActivity(Intent.createChooser(intent, getString(R.string.share)));

	}

	/**
	 * Inserts one myfavourite row under the current user. Login is checked again here, and any
	 * database exception is only logged.
	 */
	private void setFavourite() {
		Log.d("5UBaby", "save favourite " + question.getQid());

		if (!helper.isLogin()) {
			helper.showToast(R.string.login_please);
		} else {

			try {
				SQLiteOpenHelper myHelper = new WuBabySQLHelper(this, null, 1);
				SQLiteDatabase db = myHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("uid", String.valueOf(helper.getUser().getUID()));
				values.put("que_uid", String.valueOf(question.getUid()));
				values.put("qid", question.getQid());
				values.put("bid", question.getBid());
				values.put("title", question.getSubject());
				values.put("username", question.getUsername());
				// Takes the text currently in the content field, so reference content fetched
				// later is saved as shown.
				values.put("content", question_content.getText().toString());
				values.put("url", question.getUrl());

				db.insert("myfavourite", null, values);
				db.close();

				helper.showToast(R.string.save_ok);

			} catch (Exception e) {
				Log.e("5UBaby", "Save my favourite to DB", e);
			}
		}
	}

	/**
	 * True when a row matches user, qid, bid and title. Any exception yields false, and the cursor
	 * and database are closed in every case.
	 */
	private boolean isFavourite() {
		boolean isFav = false;

		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			SQLiteOpenHelper myHelper = new WuBabySQLHelper(this, null, 1);
			db = myHelper.getReadableDatabase();
			// 标题作为参数绑定，避免其中的引号破坏语句
			String sql = "select * from myfavourite"
					+ " where uid=" + the_uid
					+ " and qid=" + question.getQid() + " and bid="
					+ question.getBid() + " and title=?";

			Log.d("5UBaby", sql);

			cursor = db.rawQuery(sql,
					new String[] { String.valueOf(question.getSubject()) });

			Log.d("5UBaby", "qid count in favourite db is "
					+ cursor.getCount());

			if (cursor != null && cursor.getCount() > 0) {
				isFav = true;
				Log.d("5UBaby", "is favorite");
			}

		} catch (Exception e) {
			Log.e("5UBaby", "check if it's my favourite", e);
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}

		return isFav;

	}

	/**
	 * Deletes every row matching the same four values that isFavourite checks, so duplicates are
	 * removed together.
	 */
	private void removeFavourite() {
		SQLiteOpenHelper myHelper = null;
		SQLiteDatabase db = null;

		try {

			Log.d("5UBaby", "prepare to delete from DB");
			myHelper = new WuBabySQLHelper(this, null, 1);
			db = myHelper.getWritableDatabase();
			String sql = "delete from myfavourite"
					+ " where uid=" + the_uid
					+ " and qid=" + question.getQid() + " and bid="
					+ question.getBid() + " and title=?";
			Log.d("5UBaby", sql);

			db.execSQL(sql,
					new Object[] { String.valueOf(question.getSubject()) });
			db.close();
			Log.d("5UBaby", "finish removing");
			helper.showToast(R.string.save_no);

		} catch (Exception e) {
			Log.e("5UBaby", "delete my favourite", e);
		}
	}

	/**
	 * The flag is set before the request so header rebuilds made while it runs do not repeat it.
	 * The result reaches handler as what 4, or -4 on error.
	 */
	private void getBaodianContent(int bid) {
		isGetContent = true;
		helper.showProgressDialog();

		HttpPostTask task = new HttpPostTask("bd_new.php",
				DataTranslator.getBaodianPara(bid), new HttpPostCallback() {

					@Override
					public void onError(String error) {
						Message msg = new Message();
						msg.what = -4;
						handler.sendMessage(msg);
						helper.dismissProgress();
					}

					@Override
					public void onCompleted(String response) {

						helper.dismissProgress();
						// Stored in a field because handler case 4 reads it from there, not from
						// the message.
						bdContent = DataTranslator.extracBaodianData(response);
						System.out.println("处理之前打印"+bdContent);
						Message msg = new Message();
						msg.what = 4;
						handler.sendMessage(msg);
					}

				});
		task.start();
	}

	/**
	 * Reports resume to MobclickAgent, paired with the onPause call below.
	 */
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
