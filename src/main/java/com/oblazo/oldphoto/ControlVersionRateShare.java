/*
 * Runs once per launch to show the about dialog after an upgrade or while consent is missing. It
 * also shows a rate and share dialog on a schedule kept in the "apprater" SharedPreferences.
 * app_launched reads and updates the counters and commits them once at its end. showRateDialog's
 * buttons lead to initRateIntent and initShareIntent, which pick links by MainActivity.store,
 * where 1 and 2 select the two link sets and other values open no store page.
 */
package com.oblazo.oldphoto;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class ControlVersionRateShare {
	/**
	 * Variables Personales
	 */
	static int COL_FONDO  = 0xfff3f3f3;
	static int COL_TEXTO  = 0xff000000;

	/**
	 * Google Play + Amazon
	 */
	private static final int DAYS_UNTIL_FIRST_PROMPT = 3;
	private static final int PROMPT_EVERY_X_LAUNCHES = 5;
	private static final String GOOGLE_PLAY_SHARE_URL = "https://play.google.com/store/apps/details?id=com.oblazo.oldphoto";
	private static final String AMAZON_SHARE_URL = "http://www.amazon.com/gp/mas/dl/android?p=com.oblazo.oldphoto";
	private static final String GOOGLE_PLAY_RATE_URL = "market://details?id=com.oblazo.oldphoto";
	private static final String AMAZON_RATE_URL = "http://www.amazon.com/gp/mas/dl/android?p=com.oblazo.oldphoto";
	private static final String APP_PNAME = "com.oblazo.oldphoto";
	
	private static final String GOOGLE_PLAY_MORE_APPS_URL = "market://search?q=pub:OblaZo";
	
	/**
	 * Returns the launch count including this launch, for example 1 on the first run.
	 */
	public static long app_launched(final Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		final Editor editor = prefs.edit();
		MainActivity ma = (MainActivity)ctx;
		// When the development flag is set, the rate dialog shows on every launch, on top of the
		// schedule below.
		if (ma._DESARROLLO) {
			showRateDialog(ctx, editor);
		}
		
		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		int currentVersionCode =getVersionCode(ctx);
	    int savedVersionCode = prefs.getInt("last_run_version", 0);
	    
	    // Si la version de la Aplicacion que se esta ejecutando por primera vez, mostrar About
	    if (currentVersionCode > savedVersionCode || ! ma.consentGiven) {
	    	About.showAboutDialog(ctx);
	    }
	    if (!prefs.getBoolean("dontshowagain", false)) { 
		     // Get date of first launch
		     Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		     Long launch_subCount = prefs.getLong("launch_subCount", 0);
		    
		     // A stored 0 means no first launch has been recorded yet. The current time is saved,
		     // and because at least 3 days must pass, the prompt cannot appear on this launch.
		     if (date_firstLaunch == 0) {
		         date_firstLaunch = System.currentTimeMillis();
		         editor.putLong("date_firstlaunch", date_firstLaunch);
		     }
		    
		     // Wait at least n days before opening
		     if (System.currentTimeMillis() >= date_firstLaunch + 
		             (DAYS_UNTIL_FIRST_PROMPT * 24 * 60 * 60 * 1000)) {
		    	 // 3 days is 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms. After that, the dialog
		    	 // shows when the sub count is 0; the count then runs 1 to 4 and wraps from 5 to
		    	 // 0. So the dialog appears on the first, sixth, eleventh launch and so on.
		    	 if(launch_subCount==0)
		    		 showRateDialog(ctx, editor);
			     launch_subCount=launch_subCount+1;
			     if(launch_subCount>=PROMPT_EVERY_X_LAUNCHES)
			    	 launch_subCount=(long) 0;
			     editor.putLong("launch_subCount", launch_subCount);
		     }
	    }
	    editor.putLong("launch_count", launch_count);
	    editor.putInt("last_run_version", currentVersionCode);
	    // Apply changes
	    editor.commit();
	    return launch_count;
	}
	/**
	 * editor may be null, and "never" then only closes the dialog without saving. "Later" just
	 * dismisses, so the schedule goes on.
	 */
	public static void showRateDialog(final Context ctx, final Editor editor) {
	    final Dialog dialog = new Dialog(ctx);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.rate_share);
	    dialog.setCancelable(true);
	    		    
	    ImageView loRateApp= (ImageView)dialog.findViewById(R.id.loRateApp);
	    loRateApp.setOnClickListener(new View.OnClickListener(){
	 		public void onClick(View v) {
	 			initRateIntent(ctx);
	 		} 
	 	});
	    
	    ImageView loShareApp= (ImageView)dialog.findViewById(R.id.loShareApp);
	    loShareApp.setOnClickListener(new View.OnClickListener(){
	 		public void onClick(View v) {
	 			initShareIntent(ctx);
	 		} 
	 	});
	    
	    TextView loRateLater= (TextView)dialog.findViewById(R.id.loRateLater);
	    loRateLater.setOnClickListener(new View.OnClickListener(){
	 		public void onClick(View v) {
	 			dialog.dismiss();
	 		} 
	 	});
	    
	    TextView loRateNever= (TextView)dialog.findViewById(R.id.loRateNever);
	    loRateNever.setOnClickListener(new View.OnClickListener(){
	 		public void onClick(View v) {
	 			if (editor != null) {
	 				// With dontshowagain set, app_launched skips the whole schedule block, though
	 				// the launch count and version are still saved.
	 				editor.putBoolean("dontshowagain", true);
	 				editor.commit();
	 			}
	 			dialog.dismiss();
	 		} 
	 	});	    
	    
	    dialog.show();
	}
	/**
	 * Returns 0 when the package lookup throws.
	 */
	public static int getVersionCode(Context ctx) {
		int versionCode=0;
		
		try {
			versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0 ).versionCode;
		}
		catch (Exception e) {
			
		}
		
		return versionCode;
	}
	public static void initRateIntent(Context ctx) { 
		final MainActivity ma = (MainActivity)ctx;
		if (ma.store == 1)
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_RATE_URL)));
		else
			if (ma.store == 2)
				ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AMAZON_RATE_URL)));
	}
	/**
	 * Builds a share text from the help string plus the store link, which is blank when store is
	 * neither 1 nor 2. It shows that text as a toast and offers it through a chooser as plain-text
	 * ACTION_SEND.
	 */
	public static void initShareIntent(Context ctx) {
        String url = "";
		final MainActivity ma = (MainActivity)ctx;
		if (ma.store == 1)
			url = GOOGLE_PLAY_SHARE_URL;
		else
			if (ma.store == 2)
				url = AMAZON_SHARE_URL;
		
		String txtShare = ctx.getResources().getString(R.string.help__share_intent_txt);
		txtShare = txtShare + "\n" + url;
		
		ma.Toast(txtShare);
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, txtShare);
		intent.setType("text/plain");
		
		ctx.startActivity(Intent.createChooser(intent, ctx.getResources().getString(R.string.help__share_via)));
	}
	public static void initMoreAppsIntent(Context ctx) { 
		final MainActivity ma = (MainActivity)ctx;
		if (ma.store == 1) {
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_MORE_APPS_URL)));
		}
		else
			if (ma.store == 2) {
				
			}
	}
}
