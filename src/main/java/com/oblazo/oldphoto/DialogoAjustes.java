/*
 * Shows a settings dialog for a border-order flag and an output size, seeded from the MainActivity
 * passed as the context. The constructor wires the controls, copies the activity's values into the
 * d_ fields, highlights the matching size, fills the size labels from the activity's miniBmp and
 * shows the dialog. The checkbox and the three size rows change only the d_ fields, and both OK
 * and cancel end in alSalir.
 */
package com.oblazo.oldphoto;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogoAjustes {
    Dialog dialog;

    // Data
    boolean d_loApplyBorderBefore;
    int d_outputResolution;

    // Controls
    CheckBox loApplyBorderBefore;
    LinearLayout loResS;
    LinearLayout loResM;
    LinearLayout loResL;

    TextView loResStxt;
    TextView loResMtxt;
    TextView loResLtxt;

    TextView loOkButton;

    /**
     * Pixel length of the longer image side for each size option; setResolutionLabels scales the
     * shorter side from it.
     */
    static final int RES_S = 800;
    static final int RES_M = 1200;
    static final int RES_L = 1920;

    static final int COL_RES_ON = 0xFF808080;
    static final int COL_RES_OFF = 0xFF202020;

    DialogoAjustes(Context context) {
        // Create dialog
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(com.oblazo.oldphoto.R.layout.settings);
        dialog.setCancelable(true);
        // Cancelling runs the same alSalir hook as the OK button, so both ways out share one exit
        // path.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                alSalir();
            }
        });

        // TOP
        loApplyBorderBefore = (CheckBox) dialog.findViewById(com.oblazo.oldphoto.R.id.loApplyBorderBefore);
        loApplyBorderBefore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                d_loApplyBorderBefore = b;
            }
        });

        // Resolution
        loResS = (LinearLayout) dialog.findViewById(com.oblazo.oldphoto.R.id.loResS);
        loResS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResolution(RES_S);
            }
        });

        loResM = (LinearLayout) dialog.findViewById(com.oblazo.oldphoto.R.id.loResM);
        loResM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResolution(RES_M);
            }
        });

        loResL = (LinearLayout) dialog.findViewById(com.oblazo.oldphoto.R.id.loResL);
        loResL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResolution(RES_L);
            }
        });

        // Buttons
        loOkButton = (TextView) dialog.findViewById(com.oblazo.oldphoto.R.id.loOkButton);
        loOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss does not fire the cancel listener, so alSalir runs once here, not twice.
                dialog.dismiss();
                alSalir();
            }
        });

        // Get data
        MainActivity mactivity = (MainActivity) context;
        d_loApplyBorderBefore = mactivity.applyBorderBefore;
        loApplyBorderBefore.setChecked(d_loApplyBorderBefore);

        // Set data
        d_outputResolution = mactivity.outputResolution;
        setResolution(d_outputResolution);
        // miniBmp must not be null, because setResolutionLabels reads its width and height.
        setResolutionLabels(mactivity.miniBmp);

        dialog.show();
    }

    /**
     * Runs when the dialog closes by cancel or OK; the body is empty, so any use of the d_ values
     * at close comes from an override.
     */
    void alSalir() {
    }

    /**
     * All three rows go dark before one is lit. Any value other than RES_L or RES_M lights the S
     * row, so a stored 1000 shows as S while d_outputResolution stays 1000.
     */
    void setResolution(int reso) {
        d_outputResolution = reso;

        loResS.setBackgroundColor(COL_RES_OFF);
        loResM.setBackgroundColor(COL_RES_OFF);
        loResL.setBackgroundColor(COL_RES_OFF);

        if (d_outputResolution == RES_L)
            loResL.setBackgroundColor(COL_RES_ON);
        else if (d_outputResolution == RES_M)
            loResM.setBackgroundColor(COL_RES_ON);
        else
            loResS.setBackgroundColor(COL_RES_ON);
    }

    /**
     * The label views are looked up here, not in the constructor, so the three fields stay null
     * until this runs.
     */
    void setResolutionLabels(Bitmap bmp) {
        loResStxt = (TextView) dialog.findViewById(com.oblazo.oldphoto.R.id.loResStxt);
        loResMtxt = (TextView) dialog.findViewById(com.oblazo.oldphoto.R.id.loResMtxt);
        loResLtxt = (TextView) dialog.findViewById(com.oblazo.oldphoto.R.id.loResLtxt);

        int w = bmp.getWidth();
        int h = bmp.getHeight();
        double aspect;
        String txt;

        // The longer side gets the option's size and the shorter side is scaled by the aspect
        // ratio and truncated by the int cast: a 4000x3000 bitmap gives aspect 0.75 and labels
        // 800x600, 1200x900 and 1920x1440. A square bitmap takes this branch; a 3000x4000 one
        // takes the other and reads 600x800.
        if (w >= h) {
            // Width is fixed
            aspect = (double) h / w;

            txt = RES_S + "x" + (int)(RES_S * aspect);
            loResStxt.setText(txt);

            txt = RES_M + "x" + (int)(RES_M * aspect);
            loResMtxt.setText(txt);

            txt = RES_L + "x" + (int)(RES_L * aspect);
            loResLtxt.setText(txt);
        }
        else {
            // Height is fixed
            aspect = (double) w / h;

            txt = (int)(RES_S * aspect) +  "x" + RES_S;
            loResStxt.setText(txt);

            txt = (int)(RES_M * aspect) +  "x" + RES_M;
            loResMtxt.setText(txt);

            txt = (int)(RES_L * aspect) +  "x" + RES_L;
            loResLtxt.setText(txt);
        }
    }
}
