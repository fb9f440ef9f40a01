/*
 * Shows up to four question subjects as bullet lines on one inflated page. Tapping a line opens
 * QuestionDetailActivity for that question, and tapping a "更多..." line opens MyFavoriteActivity.
 * The String setters parse JSON through DataTranslator, use null if parsing fails, and then call
 * setData(list), which rebuilds the child views. Filling a slot also shows the next slot as a
 * "更多..." placeholder. The value from setType is passed on to both activities, so it should be set
 * before the user taps.
 */
package com.dr361.wubaby;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dr361.wubaby.data.DataTranslator;
import com.dr361.wubaby.data.Question;
import com.dr361.wubaby.data.User;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

public class FlingViewFlipper extends ViewFlipper implements FlingTextView.FlingTextViewListener{

	private FlingTextView subject1 = null;
	private FlingTextView subject2 = null;
	private FlingTextView subject3 = null;
	private FlingTextView subject4 = null;
	private TextView more = null;
	private String type;
	/**
	 * Field initializers run after the super constructor returns, so this already holds the
	 * Context given to the constructor.
	 */
	private Context context = this.getContext();
	ArrayList<Question> questions = null;
	
	public FlingViewFlipper(Context context) {
		super(context);
		this.questions = new ArrayList<Question>();
	}
	
	public FlingViewFlipper(Context context,AttributeSet attrs){
		super(context,attrs);
		this.questions = new ArrayList<Question>();
	}
	
	public void setType(String type){
		this.type = type;
	}
	
	public void setData(ArrayList<Question> questions){
		this.questions = questions;
		// Each call replaces the previous page; a null or empty list adds one blank TextView
		// instead.
		this.removeAllViews();
		if(null != questions && questions.size()>0){
			View v = ((LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.flingview, null);
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			v.setPadding(5, 5, 5, 5);
			this.addView(v , param);
			
			// Example with two questions: slots 1 and 2 show subjects, slot 3 shows the "更多..."
			// placeholder, and slot 4 and the more view keep their layout state. With four or more
			// questions, all four slots show subjects and the more view is made visible.
			if(questions.size()>=1){
				subject1 = (FlingTextView)(v.findViewById(R.id.fling_subject1));
				subject1.setOnClickListener(new MyOnClickListener());
				subject1.setQuestion(questions.get(0));
				subject1.setText(Html.fromHtml(" <b> · </b> "+questions.get(0).getSubject()));
				subject1.addFlingTextViewListener(this);
				
				subject2 = (FlingTextView)(v.findViewById(R.id.fling_subject2));
				subject2.setText(Html.fromHtml(" <b> · </b> 更多..."));
				subject2.setOnClickListener(new MyOnClickListener());
			}
			if(questions.size()>=2){
				subject2.setQuestion(questions.get(1));
				subject2.setText(Html.fromHtml(" <b> · </b> "+questions.get(1).getSubject()));
				subject2.addFlingTextViewListener(this);
				
				subject3 = (FlingTextView)(v.findViewById(R.id.fling_subject3));
				subject3.setText(Html.fromHtml(" <b> · </b> 更多..."));
				subject3.setOnClickListener(new MyOnClickListener());
				
			}
			if(questions.size()>=3){
				subject3.setQuestion(questions.get(2));
				subject3.setText(Html.fromHtml(" <b> · </b> "+questions.get(2).getSubject()));
				subject3.addFlingTextViewListener(this);
				
				subject4 = (FlingTextView)(v.findViewById(R.id.fling_subject4));
				subject4.setText(Html.fromHtml(" <b> · </b> 更多..."));
				subject4.setOnClickListener(new MyOnClickListener());
			}
			if(questions.size() >=4){
				subject4.setQuestion(questions.get(3));
				subject4.setText(Html.fromHtml(" <b> · </b> "+questions.get(3).getSubject()));
				subject4.addFlingTextViewListener(this);
				
				more = (TextView)(v.findViewById(R.id.more));
				more.setText(Html.fromHtml(" <b> · </b> 更多..."));
				more.setVisibility(View.VISIBLE);
				more.setOnClickListener(new MyOnClickListener());
			}
		}else{
			TextView tv = new TextView(this.getContext());
			tv.setText("");
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			this.addView(tv , param);
		}
	}
	public void setData(String data){
		try{
			questions = DataTranslator.extractQuestionData(data);
		}catch(JsonParseException e){
			Log.e("5UBaby", "parse error", e);
			// A null list makes setData show the blank view.
			questions = null;
		}
		setData(questions);
	}

	public void setMyQuestionsData(String data,User u) {
		try{
			questions = DataTranslator.extractMyQuestionData(data,u);
		}catch(JsonParseException e){
			Log.e("5UBaby", "parse error", e);
			questions = null;
		}
		setData(questions);
	}
	
	
	private class MyOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Ids are checked in slot order. A slot whose index is past the end of the list is a
			// placeholder and opens the list screen: with a size of 2, a tap on slot 3 fails size
			// >= 3 and calls viewMore.
			if(!questions.isEmpty()){
				if(v.getId() == subject1.getId()){
					viewDetail(0);
				}else if(v.getId() == subject2.getId()){
					if(questions.size() < 2){
						viewMore();
					}else{
						viewDetail(1);
					}
				}else if(v.getId() == subject3.getId()){
					if(questions.size() < 3){
						viewMore();
					}else{
						viewDetail(2);
					}
				}else if(v.getId() == subject4.getId()){
					if(questions.size() < 4){
						viewMore();
					}else{
						viewDetail(3);
					}
				}else if(v.getId() == more.getId()){
					viewMore();
				}
			}
		}
		
	}
	
	/**
	 * Sends the Question itself, its uid as "doc_uid" and the type, and starts the activity from
	 * the Context captured at construction.
	 */
	private void viewDetail(int t){
		Intent intent = new Intent();
		Question q = questions.get(t);
		intent.putExtra("question", q);
		intent.putExtra("doc_uid", q.getUid());
		intent.putExtra("type", type);
		Log.e("5UBaby","UID:"+q.getUid());
		intent.setClass(this.context, QuestionDetailActivity.class);
		this.context.startActivity(intent);
	}
	
	private void viewMore(){
		Intent intent = new Intent();
		intent.setClass(this.getContext(), MyFavoriteActivity.class);
		intent.putExtra("type", type);
		this.getContext().startActivity(intent);
	}

	/**
	 * These listener callbacks are empty, so registering this flipper on the text views triggers
	 * nothing here.
	 */
	@Override
	public void onClick() {
	}

	@Override
	public void movePrevious() {
	}

	@Override
	public void moveNext() {
	}
	
	
}
