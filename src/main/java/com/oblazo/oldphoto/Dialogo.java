/*
 * Shows an alert dialog with a message and optional yes and no buttons, which report to
 * botonPulsado with true for the positive button and false for the negative. The second
 * constructor also puts an editable text field, prefilled with a default, into the dialog, and
 * texto reads its current contents. The base botonPulsado does nothing.
 */
package com.oblazo.oldphoto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class Dialogo {
	AlertDialog.Builder dialog;
	/**
	 * Only the second constructor sets this, so texto works only on dialogs built with a text
	 * field.
	 */
	EditText input;
	
	public String texto() {
		return input.getText().toString();
	}
	
	Dialogo(Context context, String mensaje, String SIButton, String NObutton) {
		dialog = new AlertDialog.Builder(context);
		dialog.setMessage(mensaje);
		dialog.setCancelable(true);
		
		// A null label leaves that button out. Cancelling still closes the dialog without calling
		// botonPulsado.
		if (SIButton != null)
			dialog.setPositiveButton(SIButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				      	botonPulsado(true);
				    }
			});
		if (NObutton != null)
			dialog.setNegativeButton(NObutton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
						botonPulsado(false);
				    }
		    });
		
		dialog.show();
	}
	
	Dialogo(Context context, String mensaje, String SIButton, String NObutton, String defaultTextValue) {
		int innerPadding=8;

		dialog = new AlertDialog.Builder(context);
		dialog.setMessage(mensaje);
		dialog.setCancelable(true);
		
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		// setPadding takes pixels, so the field gets 8 px on every side.
		linearLayout.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
		dialog.setView(linearLayout);
		
		input = new EditText(context);
		input.setText(defaultTextValue);
		linearLayout.addView(input);
		
		Button buttonClear = new Button(context);
		buttonClear.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {                  
		    	input.setText("");
		    }
		});
		if (SIButton != null)
			dialog.setPositiveButton(SIButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				      	botonPulsado(true);
				    }
			});
		if (NObutton != null)
			dialog.setNegativeButton(NObutton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
						botonPulsado(false);
				    }
		    });
		
		dialog.show();
	}
	
	void botonPulsado(boolean SIpulsado) {
	}
}
