/*
 * A TextView that holds the Question it displays and at most one listener for click, previous and
 * next events. addFlingTextViewListener replaces any earlier listener, and
 * removeFlingTextViewListener clears it no matter which listener is passed.
 */
package com.dr361.wubaby;

import android.content.Context;
import android.util.AttributeSet;
import android.view.VelocityTracker;
import android.widget.TextView;

import com.dr361.wubaby.data.Question;

public class FlingTextView extends TextView {

	private FlingTextViewListener listener;

	private VelocityTracker mVelocityTracker;
	private Question question;
	
	public FlingTextView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
	
	public FlingTextView(Context context) {
		super(context);
	}
	
	public void addFlingTextViewListener(FlingTextViewListener listener){
		this.listener = listener;
	}
	
	public void removeFlingTextViewListener(FlingTextViewListener listener){
		this.listener = null;
	}
	
	public void setQuestion(Question question){
		this.question = question;
	}
	
	public Question getQuestion(){
		return this.question;
	}
	
	interface FlingTextViewListener{
		public void onClick();
		public void movePrevious();
		public void moveNext();
	}
}
