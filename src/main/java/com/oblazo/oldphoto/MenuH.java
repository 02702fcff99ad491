/*
 * Builds a horizontally scrolling strip of image buttons: a fixed-height FrameLayout holds a
 * HorizontalScrollView around a horizontal row. Buttons stack into vertical columns of
 * numberOfRows each, so with two rows every second button opens a new column. Each button keeps an
 * on flag and redraws when it changes; switchActive applies single or multi selection, and
 * getActiveList and setActiveList save and restore the on set as comma-separated ids.
 */
package com.oblazo.oldphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MenuH {
    Context context;
    int height;
    int buttonMode;
    int topMargin;
    int botMargin;
    int txtSize;
    int numberOfRows;
    int rowSpacing;
    FrameLayout lOut;
    HorizontalScrollView scrollView;
    LinearLayout l;
    private LinearLayout lV;
    List<Button> buttons;
    int activeButtonId;
    boolean multiActive;
    /**
     * Slot in the current column for the next button; 0 means the next button opens a new column.
     */
    private int rowPointer;

    MenuH(Context mcontext, int mheight, int mtopMargin, int mbotMargin, int mtxtSize) {
        this(mcontext, mheight, mtopMargin, mbotMargin, mtxtSize, 1, 0);
    }

    MenuH(Context mcontext, int mheight, int mtopMargin, int mbotMargin, int mtxtSize, int mnumberOfRows, int mrowSpacing) {
        multiActive = false;
        buttons = new ArrayList<Button>();
        activeButtonId = -1;
        buttonMode = Images.BUTTON_MODE_CENTER_BITMAP;
        rowPointer = 0;

        context = mcontext;
        height = mheight;
        topMargin = mtopMargin;
        botMargin = mbotMargin;
        numberOfRows = mnumberOfRows;
        rowSpacing = mrowSpacing;

        txtSize = mtxtSize;

        lOut = new FrameLayout(mcontext);
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mheight);
        lOut.setLayoutParams(fl);

        scrollView = new HorizontalScrollView(mcontext);
        FrameLayout.LayoutParams fls = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(fls);
        lOut.addView(scrollView);

        l = new LinearLayout(mcontext);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setPadding(0, mtopMargin, 0, mbotMargin);
        scrollView.addView(l);
    }

    int numeroDeBotones() {
        return buttons.size();
    }

    void anadirEspacio(int width) {
        int h = height - topMargin - botMargin;
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width, h);
        View v = new View(context);
        v.setLayoutParams(flp);
        l.addView(v);
    }

    /**
     * Adds a rowSpacing square: mid-column it goes into the current column as vertical space,
     * otherwise into the row as horizontal space.
     */
    void anadirEspacioVoH() {
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(rowSpacing, rowSpacing);
        View v = new View(context);
        v.setLayoutParams(flp);
        if (rowPointer != 0)
            lV.addView(v);
        else
            l.addView(v);
    }

    /**
     * Each button gets an equal share of the inner height less rowSpacing: height 200, margins 10
     * and 10, two rows and spacing 10 give h 180 and hb 80.
     */
    void anadirBoton(int id, int width, int bgColor, int markSpace, Bitmap bmp, String text, int txtColor) {
        int h = height - topMargin - botMargin;
        int hb = h / numberOfRows - rowSpacing;

        Button newButton = new Button();

        buttons.add(newButton);
        newButton.id = id;
        newButton.w = width;
        newButton.h = hb;
        newButton.bgColor = bgColor;
        newButton.padding = markSpace;
        newButton.bmp = bmp;
        newButton.txt = text;
        newButton.txtColor = txtColor;

        newButton.iv = new ImageView(context);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width, hb);

        newButton.iv.setLayoutParams(flp);
        if (rowPointer == 0) {
            lV = new LinearLayout(context);
            lV.setOrientation(LinearLayout.VERTICAL);
            l.addView(lV);
        }
        lV.addView(newButton.iv);

        newButton.iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickedButton(id);
            }
        });

        // Row management
        if (numberOfRows > 1) {
            rowPointer++;
            // Wraps after the last row so the next button opens a new column; with one row the
            // pointer stays 0 and every button gets its own column.
            if (rowPointer == numberOfRows) rowPointer = 0;
        }

        newButton.draw();
    }

    void establecerImagen(ImageView iv, Bitmap bmp, int padding, float paddingProportional, boolean on, String text, int txtColor, int bgColor, int bm) {
        int h = height - topMargin - botMargin;
        iv.setImageBitmap(Images.createButton(bmp, buttonMode, bgColor, h, paddingProportional, text, txtSize, txtColor, padding, on, false));
    }

    class Button {
        int id;
        ImageView iv;
        Bitmap bmp;
        int bgColor;
        int padding;
        boolean on = false;
        int w, h;
        int txtColor;
        String txt;

        /**
         * Rebuilds the bitmap from the stored fields and then marks the on state, so a change to
         * on shows only after draw.
         */
        void draw() {
            Bitmap b = Images.createButton(bmp, buttonMode, w, h, padding, txt, txtSize, txtColor, bgColor, false);
            Images.markOnOff(b, 0, padding/2, on);
            iv.setImageBitmap(b);
        }

    }

    View getView() {
        return lOut;
    }

    /**
     * Linear search; with no match the loop ends on the last button and returns it, and only an
     * empty list gives null.
     */
    Button getButtonById(int id) {
        Button bu = null;
        for (int i=0; i<buttons.size(); i++) {
            bu = buttons.get(i);
            if (bu.id == id) break;
        }
        return bu;
    }

    /**
     * Each button's listener calls this with its id; the body is empty, so clicks do nothing
     * without an override.
     */
    public void onClickedButton(int id) {

    }

    /**
     * In single mode the old active button goes off first, so picking the active one again leaves
     * it on; in multi mode the picked button toggles.
     */
    void switchActive(int id) {
        if (!multiActive) {
            // If no multitactive, disable old one
            if (activeButtonId>=0) {
                Button bu = getButtonById(activeButtonId);
                bu.on = false;
                bu.draw();
            }
        }
        activeButtonId = id;
        Button bu = getButtonById(activeButtonId);
        if (!multiActive)
            bu.on = true;
        else
            bu.on = !bu.on;
        bu.draw();
    }


    String getActiveList() {
        String list = "";
        for (int i = 0; i<buttons.size(); i++) {
            Button bu = buttons.get(i);
            if (!bu.on) continue;
            if (!list.isEmpty()) list += ",";
            list += String.valueOf(bu.id);
        }
        return list;
    }

    /**
     * Clears every button, then applies each id through switchActive, so in multi mode an id
     * listed twice ends off. The string needs at least one id: an empty string splits into one
     * empty element that Integer.parseInt rejects.
     */
    void setActiveList(String list) {
        Button bu;
        for (int i = 0; i<buttons.size(); i++) {
            bu = buttons.get(i);
            bu.on = false;
            bu.draw();
        }
        String[] listA = list.split(",");
        for (int i = 0; i<listA.length; i++) {
            switchActive( Integer.parseInt(listA[i]) );
        }
    }

    void marcaNuevo(Bitmap bmp) {

    }
}
