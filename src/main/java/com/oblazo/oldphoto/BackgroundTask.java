/*
 * Wraps AsyncTask so that background work can drive a progress dialog on the UI thread. Run stores
 * the context and starts the task. Code in doInBackground calls controlProgress, and its command
 * and parameter arrive in onProgressUpdate. That method shows a spinner or percentage dialog, sets
 * its progress or closes it. The base doInBackground does nothing and returns null.
 */
package com.oblazo.oldphoto;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public class BackgroundTask extends AsyncTask<String, String, Integer>
{
    public Context context;
    protected ProgressDialog dialog;

    @Override
    protected void onPreExecute()
    {
        
    }

	@Override
	protected Integer doInBackground(String... params) {
		return null;
	}
	
	@Override
	protected void onPostExecute(Integer result)
    {
		
	}
	
	@Override
	protected void onProgressUpdate(String... values)
    {
    	String command = values[0];
    	String parameter = values[1];
    	try {
			if (command.equals("showSpinner")) {
				showProgressDialog(context.getResources().getString(R.string.wait), parameter, ProgressDialog.STYLE_SPINNER);
			}
			else if (command.equals("showPercent")) {
				showProgressDialog(context.getResources().getString(R.string.wait), parameter, ProgressDialog.STYLE_HORIZONTAL);
			}
			else if (command.equals("closeDialog")) {
				dialog.dismiss();
			}
			else if (command.equals("updateProgress")) {
				// The parameter must be a decimal integer, and the bar's maximum is 100. Any
				// exception in this block, for example from a bad number, is dropped by the empty
				// catch.
				dialog.setProgress(Integer.parseInt(parameter));
			}
    	}
    	catch (Exception ex){ }
    }
    
    /**
     * context must be set before execute, because onProgressUpdate uses it to build dialogs.
     */
    protected void Run(Context ctx) {
		context = ctx;
		this.execute("");
    }
   
    protected void controlProgress(String command, String parameter) {
    	publishProgress(command, parameter);
    }

    private void showProgressDialog(final String title, final String message, final int progressDialogType){
        dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setProgressStyle(progressDialogType);
        dialog.setMax(100);
        dialog.show();
    }
}
