/*
 * Gives a 0 to 255 level for each pixel of a width by height grid from the alpha channel of a
 * selection bitmap of any size. The constructor tries to rescale the selection to the grid so
 * value reads pixels directly; if that throws, it keeps the original and value blends four
 * neighbouring alphas using precomputed index and weight tables. A null selection gives 127
 * everywhere.
 */
package com.oblazo.oldphoto;

import android.graphics.Bitmap;
import android.graphics.Color;

public class SelectionInterpolator {
    int[] selIndexX = null;
    int[] selIndexY = null;
    float[] selFx1 = null;
    float[] selFx2 = null;
    float[] selFy1 = null;
    float[] selFy2 = null;
    int swidth, sheight;
    Bitmap sel;
    boolean noNecesitaInterpolacion = false;

    /**
     * width and height must be at least 1, since the tables copy entries width-1 and height-1; the
     * tables are built even when value never reads them.
     */
    SelectionInterpolator(int width, int height, Bitmap selection) {
        sel = selection;
        if (sel == null) return;

        try {
            // Es necesario interpolar?
            if (sel.getWidth() == width && sel.getHeight() == height) {
                noNecesitaInterpolacion = true;
            }
            else {
                sel = Bitmap.createBitmap(width*2, height, Bitmap.Config.ARGB_8888);
                sel = Bitmap.createScaledBitmap(selection, width, height, true);
                noNecesitaInterpolacion = true;
            }
        }
        catch (Exception e) {
            noNecesitaInterpolacion = false;
            sel = selection;
        }
        catch (OutOfMemoryError e) {
            noNecesitaInterpolacion = false;
            sel = selection;
        }
        swidth = sel.getWidth();
        sheight = sel.getHeight();

        selIndexX = new int[width+1];
        // A 100-pixel-wide selection on a 400-wide grid gives inc 0.25, so x 5 maps to source 1
        // with weights 0.75 and 0.25.
        float inc = (float) swidth / width;
        for (int x = 0; x < width; x++)
            selIndexX[x] = (int)(x * inc);
        selIndexX[width] = selIndexX[width-1];

        selIndexY = new int[height+1];
        float incY = (float) sheight / height;
        for (int y = 0; y < height; y++)
            selIndexY[y] = (int)(y * incY);
        selIndexY[height] = selIndexY[height-1];

        selFx1 = new float[width+1];
        selFx2 = new float[width+1];
        for (int x = 0; x <= width; x++) {
            float F = x*inc - selIndexX[x];
            selFx1[x] = 1 - F;
            selFx2[x] = F;
        }

        selFy1 = new float[height+1];
        selFy2 = new float[height+1];
        for (int y = 0; y <= height; y++) {
            float F = y*incY - selIndexY[y];
            selFy1[y] = 1 - F;
            selFy2[y] = F;
        }
    }

    int value(int x, int y) {
        int level;
        if (sel == null)
            level = 127;
        else if (noNecesitaInterpolacion)
            level = Color.alpha(sel.getPixel(x, y));
        else {
            int ix00 = selIndexX[x];
            int iy00 = selIndexY[y];
            int ix01 = ix00 + 1;
            int iy01 = iy00 + 1;
            // At the last source column or row the neighbour falls back to the same pixel, keeping
            // getPixel in bounds.
            if (ix01 >= swidth) ix01 = ix00;
            if (iy01 >= sheight) iy01 = iy00;

            int c00 = sel.getPixel(ix00, iy00);
            int m00 = Color.alpha(c00);

            int c10 = sel.getPixel(ix01, iy00);
            int m10 = Color.alpha(c10);

            int c01 = sel.getPixel(ix00, iy01);
            int m01 = Color.alpha(c01);

            int c11 = sel.getPixel(ix01, iy01);
            int m11 = Color.alpha(c11);

            float xx0 = m00 * selFx1[x];
            xx0 += m10 * selFx2[x];

            float xx1 = m01 * selFx1[x];
            xx1 += m11 * selFx2[x];

            // Blends across x, then across y, and truncates: alphas 200 and 100 with weight 0.25
            // on the second give 175.
            float res = xx0 * selFy1[y] + xx1 * selFy2[y];
            level = (int) res;
        }
        return level;
    }

}
