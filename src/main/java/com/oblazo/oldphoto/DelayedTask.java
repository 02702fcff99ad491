/*
 * Runs Do once on the creating thread's Looper after the given number of milliseconds. The base Do
 * is empty, so the delayed work comes from overriding it.
 */
package com.oblazo.oldphoto;

import android.os.Handler;
import android.widget.ImageView;

public class DelayedTask {

	 private Handler m_handler = new Handler();
	 public int intParam;
	 public String stringParam;
	 public ImageView imageViewParam;
	 
	 Runnable task = new Runnable() {
	 public void run() {
		 Do();
	 	}
	 };
	 
	 DelayedTask (int millis) {
		 	m_handler.postDelayed(task, millis);
	 }
	 /**
	  * The parameters are stored before posting, so Do sees them.
	  */
	 DelayedTask (int millis, int intParam, String stringParam, ImageView imageViewParam) {
		 	this.intParam=intParam;
		 	this.stringParam=stringParam;
		 	this.imageViewParam=imageViewParam;
		 	m_handler.postDelayed(task, millis);
	 }
	 void Do () {
	 	
	 }
	}
