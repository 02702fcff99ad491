/*
 * Shows a modal consent and about dialog over MainActivity and records the user's choice through
 * its consentGiven flag and saveConfig. showAboutDialog builds the dialog from the about layout.
 * It fills in the version from getVersionName and the about text with the version history spliced
 * in.
 */
package com.oblazo.oldphoto;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class About {
	static MainActivity ma;
	
	public static void showAboutDialog(Context ctx) {
		ma = (MainActivity)ctx;
		final Dialog dialog = new Dialog(ctx);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.about);
		// The dialog is not cancelable, so it closes only through one of the two buttons, and each
		// close writes a consent value.
		dialog.setCancelable(false);
		
		TextView loIAgreeBtn = ((TextView)dialog.findViewById(R.id.iAgreeBtn));
		loIAgreeBtn.setOnClickListener(new View.OnClickListener(){
	 		public void onClick(View v) {
	 			dialog.dismiss();
	 			ma.consentGiven = true;
	 			ma.saveConfig();
	 		} 
	 	});
		TextView loIDoNotAgreeBtn = ((TextView)dialog.findViewById(R.id.iDoNotAgreeBtn));
		loIDoNotAgreeBtn.setOnClickListener(new View.OnClickListener(){
	 		public void onClick(View v) {
	 			dialog.dismiss();
	 			ma.consentGiven = false;
	 			ma.saveConfig();
	 			ma.finish();
	 		} 
	 	});
		
		TextView loVersion = (TextView)dialog.findViewById(R.id.loVersion); 
		loVersion.setText(ctx.getResources().getString(R.string.version) + ": " + getVersionName(ctx));
		
		String tx = Files.loadRawTxt(ctx, R.raw.about);
	    String vh = Files.loadRawTxt(ctx, R.raw.version_history);
	    // replaceFirst treats the first argument as a regular expression and the history text as a
	    // replacement string, so a '$' or '\' in that text is read specially.
	    tx = tx.replaceFirst("<<<version_history.txt>>>", vh);
		TextView loAboutTxt = (TextView)dialog.findViewById(R.id.loAboutTxt);
		loAboutTxt.setText(tx);
		
		dialog.show();
	}
	
	public static String getVersionName(Context ctx) {
		String versionName="";
		
		try {
			versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0 ).versionName;
		}
		catch (Exception e) {
			
		}
		
		return versionName;
	}
}
