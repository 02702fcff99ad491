/*
 * Static helpers for still pictures on Android: they read image files with EXIF rotation and
 * strip-wise decoding, save PNG or JPEG, scale, crop, split and merge bitmaps, compose
 * image-and-caption buttons, and run per-pixel filters that rewrite a mutable bitmap in place.
 * Selection masks from predefinedSel hold a per-pixel strength in their alpha, from 0 to 127. The
 * filters ask a SelectionInterpolator for a value per pixel and use it, 0 to 127, to blend or to
 * index tables built between a _MIN and a _MAX setting. The Combi_ methods are presets, each
 * pairing a filter with an optional BorderMaker.drawBorder call, some before the filter and some
 * after it. When a BackgroundTask is given, the long loops send updateProgress every PROGRESS_ROWS
 * rows or columns and finish with closeDialog.
 */
package com.oblazo.oldphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Images {

    // bitmap buttons
	
	public static int BUTTON_MODE_CENTER_BITMAP = 1;
    /**
     * Values for createButton's image_mode. With any other value the button gets only its
     * background and caption, and no image.
     */
    public static int BUTTON_MODE_ALIGN_BITMAP_TO_TOP = 2;

    // progress is reported every PROGRESS_ROWS rows
    public static int PROGRESS_ROWS = 32;

     // files and files data
    
    public static boolean saveBitmapToPNG(Bitmap bmp, String sPathFilename) {
    
    	// Save as PNG 
    	
    	File f = new File(sPathFilename);
    
    	try (OutputStream out = new FileOutputStream(f)) {
    		// The quality argument is ignored for PNG, which is lossless. A failed compression or
    		// any exception makes the method return false.
    		boolean ok = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    		out.flush();
    		out.close();
    		return ok;
    	}
    	catch (Exception x) {
    		return false;
    	}
    }

    /**
     * Writes bmp as JPEG, passing quality (0..100) to Bitmap.compress. The FileOutputStream
     * creates or truncates the file. Returns false when compress reports failure or when any
     * exception is thrown, for example when the directory does not exist.
     */
    public static boolean saveBitmapToJPG(Bitmap bmp, String sPathFilename, int quality) {
        
    	// Save as JPEG 
    	
    	File f = new File(sPathFilename);
    
    	try (OutputStream out = new FileOutputStream(f)) {
    		boolean ok = bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
    		out.flush();
    		out.close();
    		return ok;
    	}
    	catch (Exception x) {
    		return false;
    	}
    }

    /**
     * Reads only the header, because inJustDecodeBounds allocates no pixel memory. outWidth is the
     * stored width before any EXIF rotation.
     */
    public static int getFileWidth(String sPathFilename) {
    	BitmapFactory.Options opts = new BitmapFactory.Options();
    	opts.inJustDecodeBounds = true; 
	    BitmapFactory.decodeFile(sPathFilename, opts);
    	return opts.outWidth;
    }

    /**
     * Makes the same header-only read as getFileWidth and returns the stored height, so calling
     * both reads the header twice.
     */
    public static int getFileHeight(String sPathFilename) {
    	BitmapFactory.Options opts = new BitmapFactory.Options();
    	opts.inJustDecodeBounds = true; 
	    BitmapFactory.decodeFile(sPathFilename, opts);
    	return opts.outHeight;
    }

    /**
     * Returns the raw EXIF orientation tag, or ORIENTATION_NORMAL when the tag is absent. It
     * returns 0 when the file can't be opened, and getFileRotation also maps 0 to no rotation.
     */
    private static int getExifOrientation(String sPathFilename) {

    	int rotacion = 0;

    	try {
    		ExifInterface exif = new ExifInterface(sPathFilename);
    		rotacion = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    	} catch (IOException x) {
    		x.printStackTrace();
    	}

    	return rotacion; // 1=normal, 3=180, 6=90, 8=270
    }

    /**
     * Maps the EXIF tag to clockwise degrees. Only the three pure rotations are recognised, so
     * normal, mirrored and unknown values all give 0.
     */
    public static int getFileRotation(String sPathFilename) {
    	int rotacionEXIF = getExifOrientation(sPathFilename);
    	int rotacion = 0;
    	switch (rotacionEXIF) {
    		case ExifInterface.ORIENTATION_ROTATE_180:
    			rotacion = 180;
    			break;
    		case ExifInterface.ORIENTATION_ROTATE_270:
    			rotacion = 270;
    			break;
    		case ExifInterface.ORIENTATION_ROTATE_90:
    			rotacion = 90;
    			break;
    	}
    	return rotacion; // degrees clockwise
    }
     
    /**
     * Decodes the whole file upright, scaled so that its longer displayed side is about reqWidth
     * pixels. Landscape and square pictures come out reqWidth wide, and portrait ones come out
     * about reqWidth tall. Returns null when the strip decoder fails.
     */
    public static Bitmap decodeOrientedBitmapFromFile(String sPathFilename, int reqWidth) {
    
    	int rotacion = getFileRotation(sPathFilename);
    	
		// por zonas con BitmapRegionDecoder y .createScaledBitmap para ahorrar memoria RAM
		int width = getFileWidth(sPathFilename);
		int height = getFileHeight(sPathFilename);
		// The rectangle is in stored, unrotated pixel coordinates, which is what
		// BitmapRegionDecoder addresses.
		Rect rectAllBitmap = new Rect(0, 0, width, height);
		// The landscape/portrait choice uses the dimensions as shown, after the EXIF rotation: 90
		// and 270 swap width and height.
		int anchoVisto = (rotacion == 90 || rotacion == 270) ? height : width;
		int altoVisto = (rotacion == 90 || rotacion == 270) ? width : height;
		// A square picture takes this branch, so its width is reqWidth.
		if (anchoVisto >= altoVisto) {
			return decodeBitmapRegionFromFile_Rotate_ScaleToWidth(sPathFilename, rectAllBitmap, rotacion, reqWidth);
		} else {
			// Portrait pictures get a smaller width so their long side matches reqWidth. For
			// example, 3000x4000 with reqWidth 1200 gives 1200*3000/4000 = 900.
			return decodeBitmapRegionFromFile_Rotate_ScaleToWidth(sPathFilename, rectAllBitmap, rotacion, reqWidth * anchoVisto / altoVisto);
		}
		
    }
    
    /**
     * Builds an ARGB_8888 bitmap reqWidth wide that holds rectRegion rotated by degreesClockwise,
     * with its height following the region's aspect ratio. Decoding strip by strip means the
     * full-resolution region is never held in memory at once. Returns null on any exception or
     * OutOfMemoryError.
     */
    public static Bitmap decodeBitmapRegionFromFile_Rotate_ScaleToWidth(String sPathFilename, Rect rectRegion, int degreesClockwise, int reqWidth) {

		// decodes the region in overlapping horizontal strips, rotating and scaling each one to keep memory use low
    
		// At least 16 rows, so the step below stays positive for a narrow reqWidth.
		int fileMosaicHeight = Math.max(reqWidth / 16, 16);
		// With 1 every strip is decoded at full resolution. The same value multiplies the strip
		// size in the scaling step, so decoding and scaling use matching factors.
		int baseSampleSize = 1;
	    int RWO = reqWidth;            // required width output
	    
		float factorRWODivRWS; // aspect ratio
		// The scale is the output width over the source side that ends up horizontal: the region's
		// height for any angle other than 0 or 180, its width otherwise. For example, a 4000x3000
		// region rotated 90 with reqWidth 1200 gives 1200/3000 = 0.4.
		if (degreesClockwise != 0 && degreesClockwise != 180) {
			factorRWODivRWS = (float)RWO / (float)rectRegion.height(); // --> factorRWODivRWS = RWO / RWS
		} else {// direct mode
			factorRWODivRWS = (float)RWO / (float)rectRegion.width(); // --> factorRWODivRWS = RWO / RWS
		}
		
		BitmapRegionDecoder decoder = null;
		try {
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inSampleSize = baseSampleSize;
			decoder = BitmapRegionDecoder.newInstance(sPathFilename, true);
			
			int width = rectRegion.width(); // region Source Width
			int height = rectRegion.height(); // region Source Height
			int lado;
			// lado is the output height: the source side that becomes vertical, times the scale.
			// The 4000x3000 region above rotated 90 gives 4000*0.4 = 1600 rows.
			if (degreesClockwise != 0 && degreesClockwise != 180) {
				lado = (int) ((float) width * factorRWODivRWS);
			} else {
				lado = (int) ((float) height * factorRWODivRWS);
			}
			Bitmap bmpDestino = Bitmap.createBitmap(RWO, lado, Bitmap.Config.ARGB_8888);
			Canvas canvasDestinoPriv = new Canvas(bmpDestino);

			// Decodes the region in strips of reqWidth/16 source rows, or 16 at least. Each step
			// advances 8 rows less than the strip height, so neighbouring strips overlap by 8 rows
			// and a later strip is drawn over the earlier one. For example, reqWidth 1600 gives
			// 100-row strips starting at rows 0, 92, 184 and so on.
			for (int y = 0; y < height; y += (fileMosaicHeight - 8)) {
				// The last strip is cut to the rows that are left, so its rectangle never reaches
				// past the bottom of the region.
				int mosaicHeight = Math.min(fileMosaicHeight, height - y); // mosaicHeight = NumElementos
				// The strip rectangle is in file coordinates, offset by the region's top-left
				// corner and spanning the full region width.
				Rect rectMosaico = new Rect(rectRegion.left, rectRegion.top + y, rectRegion.left + width, rectRegion.top + y + mosaicHeight);
				Bitmap bmpMosaico = decoder.decodeRegion(rectMosaico, option);
				float x = 0;
				float y2 = 0;
				// x and y2 are the strip's top-left corner in rotated, unscaled output
				// coordinates. With 90 clockwise the top source rows land at the right edge, so a
				// strip starting at row y goes to column height - y - mosaicHeight. With 270 it
				// goes to column y, and with 180 the rows are mirrored vertically. Other angles
				// place every strip at 0,0.
				if (degreesClockwise == 0) {
				    x = 0;
				    y2 = y;
				} else if (degreesClockwise == 90) {
				    x = height - y - mosaicHeight;
				    y2 = 0;
				} else if (degreesClockwise == 180) {
				    x = 0;
				    y2 = height - y - mosaicHeight;
				} else if (degreesClockwise == 270) {
				    x = y;
				    y2 = 0;
				} else {
				    x = 0;
				    y2 = 0;
				}
				// rotate returns a new bitmap with width and height swapped for 90 and 270, which
				// is why the scaled size below is read after rotating.
				if (degreesClockwise != 0) {
				    bmpMosaico = rotate(bmpMosaico, degreesClockwise);
				}
			    float mosaicWidth = bmpMosaico.getWidth();
			    float mosaicHeight2 = bmpMosaico.getHeight();
			    
			    // Scaled size is rounded separately for each strip, to 1 pixel at least. The 8-row
			    // overlap hides gaps that rounding could leave between strips.
			    Bitmap bmpMosaicoEscalado = Bitmap.createScaledBitmap(bmpMosaico, Math.max(Math.round(mosaicWidth * baseSampleSize * factorRWODivRWS), 1), Math.max(Math.round(mosaicHeight2 * baseSampleSize * factorRWODivRWS), 1), true);
			    
				// The offsets are multiplied by the same scale as the strip size, so each strip
				// lands where one scaled image of the whole region would put it, apart from
				// rounding.
				canvasDestinoPriv.drawBitmap(bmpMosaicoEscalado, x * factorRWODivRWS, y2 * factorRWODivRWS, null);
			}
			
			return bmpDestino;
		
		} catch (Exception x) {
			// Any failure, including running out of memory for the output bitmap, yields null
			// rather than a partly filled image.
			return null;
		} catch (OutOfMemoryError x) {
			return null;
		} finally {
			// Releases the decoder's native resources. This runs on success and on failure alike,
			// after the return value is chosen.
			if (decoder != null) decoder.recycle();
		}
    }

    // bitmap construction / scaling / button generation

    public static Bitmap resizeXY(Bitmap bmpSource, int reqWidth, int reqHeight) {
		// Stretches to exactly reqWidth x reqHeight with filtering, ignoring the aspect ratio.
		return Bitmap.createScaledBitmap(bmpSource, reqWidth, reqHeight, true);
	}
    
    /**
     * Fits the bitmap inside maxWidth x maxHeight and keeps the aspect ratio. It tries the
     * width-bound scale first and switches to the height-bound one when the height would overflow.
     * It also enlarges small bitmaps. For example, 600x800 into 400x400: 400/600 gives a height of
     * 533 > 400, so the factor becomes 400/800 = 0.5, giving 300x400.
     */
    public static Bitmap resizeProportionally(Bitmap bmpSource, int maxWidth, int maxHeight) {

    	// con maxWidth y maxHeight puedo o no obtener la imagen al maximo
    	int w = bmpSource.getWidth();
        int h = bmpSource.getHeight();

    	float factor;
    	
    	factor = (float)maxWidth / (float)w;
    	if (factor * h > maxHeight) {
    		factor = (float)maxHeight / (float)h;
    	}
    	
        // The (int) casts truncate, so a side can come out one pixel under its bound.
        return Bitmap.createScaledBitmap(bmpSource, (int) ((float)w * factor), (int) ((float)h * factor), true);
    }

    /**
     * Scales to cover reqWidth x reqHeight, then keeps the centre. It starts with the width-bound
     * scale and switches to the height-bound one if the height would fall short. For example,
     * 800x600 to 300x300: 300/800 = 0.375 gives a height of 225 < 300, so the factor 0.5 gives
     * 400x300, and columns 50..349 are kept.
     */
    public static Bitmap resizeProportionallyCutExcess(Bitmap bmpSource, int reqWidth, int reqHeight) {

    	// con reqWidth y reqHeight hay CORTE EXCEDENTE		
    	// cargo el elemento y lo escalo + CORTE EXCEDENTE
    	
    	int w = bmpSource.getWidth();
        int h = bmpSource.getHeight();

    	float factor;
    	
    	factor = (float)reqWidth / (float)w;
    	if (factor * h < reqHeight) {
    		factor = (float)reqHeight / (float)h;
    	}
    	
        // Rounding instead of truncating means a product like 299.99997 still gives 300, so the
        // bound side does not come out one pixel short of the crop size.
        Bitmap bmpDestinoPriv = Bitmap.createScaledBitmap(bmpSource, Math.round(factor * w), Math.round(factor * h), true);

        w = bmpDestinoPriv.getWidth();
        h = bmpDestinoPriv.getHeight();

        // The offsets are half the excess on each axis. On the axis that matched exactly the
        // offset is 0.
        bmpDestinoPriv = Bitmap.createBitmap(bmpDestinoPriv, (w - reqWidth)/2, (h - reqHeight)/2, reqWidth, reqHeight);

        return bmpDestinoPriv;
    }
    
    /**
     * Draws a width x height ARGB button: a bg_color fill, a caption along the bottom from
     * textoAlPie, and optionally bmpSource fitted into the space above the caption inside a
     * border. An exception while drawing is swallowed, and the bitmap is returned as drawn so far.
     */
    static public Bitmap createButton(Bitmap bmpSource, int image_mode, int width, int height, float border, String text, int font_size, int text_color, int bg_color, boolean scaled, boolean antialias) {

		// genera un boton de tipo imagen+texto a partir de un bitmap

        Bitmap bmpDestinoPriv = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvasDestinoPriv = new Canvas(bmpDestinoPriv);
        Rect r;
        
        try {

        	Paint mPaint = new Paint();
	        Rect ef = new Rect(0, 0, width, height);
	        RectF bb = new RectF(ef);
	        mPaint.setAntiAlias(true);
	        // Clears to fully transparent first. The round rect with zero radii then covers the
	        // whole button with bg_color, so the clear shows only where bg_color is partly
	        // transparent.
	        canvasDestinoPriv.drawARGB(0, 0, 0, 0);
	        mPaint.setColor(bg_color);
	    	canvasDestinoPriv.drawRoundRect(bb, 0, 0, mPaint);

        	// pTexto is the height the caption takes, margins included, or 4 when the text is
        	// empty. The image slot shrinks by this amount.
        	int pTexto = textoAlPie(canvasDestinoPriv, text, font_size, text_color);
	        
	        if (bmpSource != null) {

	        	int bordeInt = (int)border;
	        	
		        // rboton is the image slot: the button less one border on the left and right, and
		        // less the caption and one border in height. Only its right and bottom, which
		        // equal its size, are used.
		        Rect rboton = new Rect(0, 0, width - (bordeInt * 2), height - pTexto - bordeInt);
		        // With scaled the image is cropped to fill the slot exactly. Otherwise only an
		        // image larger than the slot is shrunk to fit, and a smaller one keeps its size.
		        if (scaled) {
		        	bmpSource = resizeProportionallyCutExcess(bmpSource, rboton.right, rboton.bottom);
		        } else {	        	
			        if ((bmpSource.getWidth() > rboton.right) || (bmpSource.getHeight() > rboton.bottom)) {
			        	bmpSource = resizeProportionally(bmpSource, rboton.right, rboton.bottom);
			        }
		        }

		        Rect rBM = new Rect(0, 0, bmpSource.getWidth(), bmpSource.getHeight());

		        // Both modes centre across the full button width. Align-to-top puts the image one
		        // border below the top, and centre mode centres it within the slot height. For
		        // example, a 200x200 button with border 10 and caption 40 gives a 180x150 slot, so
		        // a 100x100 image gets izq 50, centroY 25 and its top at 35.
		        if (image_mode == BUTTON_MODE_ALIGN_BITMAP_TO_TOP) {
					int izq = ((width - bmpSource.getWidth()) / 2);
		        	r = new Rect(izq + 0, 0 + bordeInt, izq + bmpSource.getWidth() - 1, bordeInt + bmpSource.getHeight() - 1);
		        } else if (image_mode == BUTTON_MODE_CENTER_BITMAP) {
		        	int izq = ((width - bmpSource.getWidth()) / 2);
		        	int centroY = (rboton.bottom - bmpSource.getHeight()) / 2;
		        	r = new Rect(izq + 0, 0 + centroY + bordeInt, izq + bmpSource.getWidth() - 1, 0 + centroY + bordeInt + bmpSource.getHeight() - 1);
		        }
		        else {
					r = null;
				}
		        
		        // An unknown image_mode leaves r null, so no image is drawn.
		        if (r == null) {
		        	// nothing :-)
		        } 
		        else {
				    // Opaque white keeps the paint's alpha from fading the bitmap, and antialias
				    // only switches bitmap filtering.
				    mPaint.setColor(0xFFFFFFFF);
				    mPaint.setFilterBitmap(antialias);
				    canvasDestinoPriv.drawBitmap(bmpSource, rBM, r, mPaint);
		        }
	        }			
        } catch (Exception e) {
		} 
           
        return bmpDestinoPriv;
    }
	/**
	 * Same as the full form, with bitmap filtering switched on.
	 */
	static public Bitmap createButton(Bitmap bmpSource, int image_mode, int width, int height, float border, String text, int font_size, int text_color, int bg_color, boolean scaled) {
		return createButton(bmpSource, image_mode, width, height, border, text, font_size, text_color, bg_color, scaled, true);
	}
    
    /**
     * Paints a bar grosor pixels tall along the bottom, inset by bordeInt on the left, right and
     * bottom: green when on, dark grey when off. It draws into bmpDestino itself, so that bitmap
     * must be mutable.
     */
    static public void markOnOff(Bitmap bmpDestino, int bordeInt, int grosor, boolean on) {
    
    	int width = bmpDestino.getWidth();
		int height = bmpDestino.getHeight();
		Canvas canvas = new Canvas(bmpDestino);

		Paint mPaint = new Paint();
		if (on) {
			mPaint.setColor(0xFF00FF00);
		} else {
			mPaint.setColor(0xFF202020);
		}
		mPaint.setAntiAlias(true);
		
		Rect r = new Rect(0 + bordeInt, height - bordeInt - grosor, width - bordeInt, height - bordeInt);
	    canvas.drawRect(r, mPaint);
    }

    /**
     * Draws bmpMark stretched into a square one third of the target's shorter side, 2 pixels from
     * the top and right edges. For example, a 300x240 target gives an 80-pixel square with its
     * left edge at 218 and its top at 2.
     */
    static public void markAtCorner(Bitmap bmpDestino, Bitmap bmpMark) {
    
    	int width = bmpDestino.getWidth();
		int height = bmpDestino.getHeight();
		Rect rDestino = new Rect(0, 0, 0, 0);
		int margin = 2;
		int l =  Math.min(width, height) / 3;
	    rDestino.left = width - l - margin;
	    rDestino.right = rDestino.left + l;
	    rDestino.top = margin;
	    rDestino.bottom = rDestino.top + l;
		Canvas canvas = new Canvas(bmpDestino);
		Paint mPaint = new Paint();
		
		mPaint.setAntiAlias(true);
	    mPaint.setFilterBitmap(true);

	    Rect rSource = new Rect(0, 0, bmpMark.getWidth(), bmpMark.getHeight());
	    canvas.drawBitmap(bmpMark, rSource, rDestino, mPaint);   	
    }

    /**
     * Stretches all of bmpSource over all of bmpDestino with filtering, drawing on top of what is
     * there. The aspect ratio is not kept, and the target must be mutable.
     */
    public static void pasteBitmap(Bitmap bmpSource, Bitmap bmpDestino) {
    	
    	Canvas canvas = new Canvas(bmpDestino);
    	Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		
		int w1 = bmpSource.getWidth();
		int h1 = bmpSource.getHeight();
	    Rect rSource = new Rect(0, 0, w1, h1);
	
	    int w2 = bmpDestino.getWidth();
		int h2 = bmpDestino.getHeight();
	    Rect rDestino = new Rect(0, 0, w2, h2);

	    canvas.drawBitmap(bmpSource, rSource, rDestino, mPaint);   	
    }

    /**
     * Returns a new filtered bitmap. createBitmap with a matrix sizes the result to the rotated
     * bounds, so 90 and 270 swap width and height.
     */
    public static Bitmap rotate(Bitmap source, float angle) {
	    Matrix matrix = new Matrix();
	    matrix.postRotate(angle);
	    return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
	
    /**
     * Returns slice id, counted from 1, of total equal column slices. Integer division means the
     * rightmost width % total columns fall in no slice. For example, width 1001, total 2 and id 2
     * give columns 500..999.
     */
    public static Bitmap splitHorizontal(Bitmap bitmap, int total, int id) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = width/total;
        int newId = id-1;
        Bitmap newBitmap = Bitmap.createBitmap(newWidth, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);    
    	canvas.drawBitmap(bitmap, new Rect((newId)*newWidth, 0, (newId+1)*newWidth, height), new Rect(0, 0, newWidth, height), null);
        return newBitmap;
    }

    /**
     * Places bitmap2 to the right of bitmap1, both at natural size. The result is as tall as the
     * taller one, and the area under the shorter one stays transparent.
     */
    public static Bitmap mergeHorizontal(Bitmap bitmap1, Bitmap bitmap2) {
        int width1 = bitmap1.getWidth();
        int height1 = bitmap1.getHeight();
        int width2 = bitmap2.getWidth();
        int height2 = bitmap2.getHeight();
        int width = width1 + width2;
        int height = Math.max(height1, height2);
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);    
    	canvas.drawBitmap(bitmap1, null, new Rect(0, 0, width1, height1), null);
    	canvas.drawBitmap(bitmap2, null, new Rect(width1, 0, width, height2), null);
        return newBitmap;
    }

    /**
     * Places bitmap2 below bitmap1. The result is as wide as the wider one, and the uncovered area
     * stays transparent.
     */
    public static Bitmap mergeVertical(Bitmap bitmap1, Bitmap bitmap2) {
        int width1 = bitmap1.getWidth();
        int height1 = bitmap1.getHeight();
        int width2 = bitmap2.getWidth();
        int height2 = bitmap2.getHeight();
        int width = Math.max(width1, width2);
        int height = height1 + height2;
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);    
    	canvas.drawBitmap(bitmap1, null, new Rect(0, 0, width1, height1), null);
    	canvas.drawBitmap(bitmap2, null, new Rect(0, height1, width2, height), null);
        return newBitmap;
    }

    /**
     * The row counterpart of splitHorizontal, with the same 1-based id. The leftover height %
     * total rows at the bottom fall in no slice.
     */
    public static Bitmap splitVertical(Bitmap bitmap, int total, int id) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newHeight = height/total;
        int newId = id-1;
        Bitmap newBitmap = Bitmap.createBitmap(width, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);    
    	canvas.drawBitmap(bitmap, new Rect(0, (newId)*newHeight, width, (newId+1)*newHeight), new Rect(0, 0, width, newHeight), null);
        return newBitmap;
    }

    /**
     * Draws text wrapped and centred with its bottom 4 pixels above the canvas bottom, and returns
     * the layout height plus 8 for margins above and below. Empty text draws nothing.
     */
    private static int textoAlPie(Canvas canvas, String text, int font_size, int text_color) {
    
    	int res = 0;
    	
    	if (text.equals(new String(""))) return 4; // hay 4 pixeles de margen
    	
    	int canvasWidth = canvas.getWidth();
    	int canvasHeight = canvas.getHeight();
    	
    	// save and restore wrap the translate, so later drawing on the same canvas is not offset.
    	canvas.save();
    
    	TextPaint mTextPaint = new TextPaint();
    	mTextPaint.setAntiAlias(true);
    	mTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
    	mTextPaint.setTextSize(font_size);

    	// The layout width is the canvas width minus 4, and each line is centred within it.
    	// getWidth returns that same width, so iniX works out to 2.
    	StaticLayout lista = /*android.text.StaticLayout(source, textPaint, width, align, spacingmult, spacingadd, includepad)*/
    	   new StaticLayout(text, mTextPaint, (canvas.getWidth() - 4), Layout.Alignment.ALIGN_CENTER, (float) 1.0, (float) 0.0, false);

    	int iniX = (canvasWidth - lista.getWidth())/2;
    	// iniY puts the layout flush with the bottom, and the translate below lifts it 4 more
    	// pixels.
    	int iniY = canvasHeight - lista.getHeight();

    	mTextPaint.setColor(text_color);
    
    	canvas.translate(iniX, iniY - 4); // hay 4 pixeles de margen
    	lista.draw(canvas);
    	canvas.restore();
    	res = lista.getHeight() + 8; // hay 4 pixeles de margen arriba y abajo
    	
    	return res;
    }

    private static Bitmap createTextBmp_NO_PROBADO(String text, int font_size, int text_color) {
		// We need to know how big to make the Bitmap that the text is rendered to. We use a Paint object to render
		// the Bitmap, so we use that to measure the size of our rendered text.
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(font_size);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setColor(text_color);
		Rect bounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), bounds);

		// Now we create a bitmap large enough for our text.
		Bitmap textBitmap = Bitmap.createBitmap(bounds.right, bounds.bottom, Bitmap.Config.ARGB_8888);
		// This is a little trick: We use a Canvas object to draw on the Bitmap object.
		Canvas textCanvas = new Canvas(textBitmap);
		// draws the text to the bitmap
		textCanvas.drawText(text, 0, 0, textPaint);

		return textBitmap;
	}
    
    /**
     * Returns null instead of throwing when the allocation fails. Catching Error includes
     * OutOfMemoryError.
     */
    static private Bitmap createBitmapOrNull(int width, int height, Bitmap.Config config) {
    	Bitmap bmpDestinoPriv;
    	try {
    		bmpDestinoPriv = Bitmap.createBitmap(width, height, config);
		} catch (Exception e) {
			return null;
		} catch (Error e) {
    		return null;
    	}
    	return bmpDestinoPriv;
    }
    
    /**
     * Makes a mutable copy in the source's config, so setPixel-based filters can run on it without
     * touching the source.
     */
    public static Bitmap copyBitmap(Bitmap src) {
    	return src.copy(src.getConfig(), true);
    }
    
    /**
     * Mode SRC writes the colour, alpha included, into every pixel. 0x7FFF0000 therefore gives a
     * uniform alpha of 127.
     */
    public static Bitmap createBitmapBgColor(int width, int height, int rgbBgColor) {
    	Bitmap bmpDestinoPriv = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bmpDestinoPriv).drawColor(rgbBgColor, PorterDuff.Mode.SRC);
        return bmpDestinoPriv;
    }

    /**
     * Interpolates each channel linearly from colorA toward colorB along x, or along y when
     * vertical, with integer arithmetic and one setPixel per pixel. The position runs 0..size-1
     * and is divided by the size, so the far end stops one step short: with 256 columns from 0 to
     * 255, the last column gets 255*255/256 = 254.
     */
    public static Bitmap createBitmapGradient(int width, int height, int colorA, int colorB, boolean vertical) {
        Bitmap bmpDestinoPriv = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    	int x = 0;
    	int y;
    	int aColor, rColor, gColor, bColor;
    	
    	for (int yy = 0; yy < (height); yy++) {
    		for (int xx = 0; xx < (width); xx++) {
    			if (vertical) {
    				x = yy;
    				y = height;
    			}
    			else {
    				x = xx;
    				y = width;
    			}
    			aColor = Color.alpha(colorA)+ ((Color.alpha(colorB) - Color.alpha(colorA)) * x / y);
    			rColor = Color.red(colorA)+ ((Color.red(colorB) - Color.red(colorA)) * x / y);
    			gColor = Color.green(colorA)+ ((Color.green(colorB) - Color.green(colorA)) * x / y);
    			bColor = Color.blue(colorA) + ((Color.blue(colorB) - Color.blue(colorA)) * x / y);
    			bmpDestinoPriv.setPixel(xx, yy, Color.argb(aColor, rColor, gColor, bColor));
    		}
    	}
        return bmpDestinoPriv;
    }
    
    /**
     * Builds a red mask with alpha 127 minus the source alpha. For masks in 0..127, strength 0
     * becomes 127 and 127 becomes 0.
     */
    public static Bitmap invertSelection(Bitmap bmpSeleccion) {
        int width = bmpSeleccion.getWidth();
        int height = bmpSeleccion.getHeight();
        Bitmap bmpSalida = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bmpSalida.setPixel(x, y, Color.argb(127 - Color.alpha(bmpSeleccion.getPixel(x, y)), 255, 0, 0));
            }
        }
    	return bmpSalida;
    }
	
    /**
     * Copies bmpForDo's colours with the selection alpha doubled, so a mask in 0..127 becomes
     * 0..254 and unselected pixels turn transparent. bmpForDo must be at least as large as the
     * selection, or getPixel throws.
     */
    public static Bitmap bitmapSelectionOnly(Bitmap bmpForDo, Bitmap bmpSeleccion) {
        int width = bmpSeleccion.getWidth();
        int height = bmpSeleccion.getHeight();
        Bitmap bmpSalida = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
            	int alphaSel = Color.alpha(bmpSeleccion.getPixel(x, y));
                int colorSrc = bmpForDo.getPixel(x, y);
                int r = Color.red(colorSrc);
                int g = Color.green(colorSrc);
                int b = Color.blue(colorSrc);
                bmpSalida.setPixel(x, y, Color.argb(alphaSel*2, r, g, b));
            }
        }
    	return bmpSalida;
    }
	
    /**
     * Draws bmpForDo, then the selection over it with SRC_OVER, so the semi-transparent red mask
     * tints the selected area. The result has the selection's size, and any part of bmpForDo
     * beyond it is cut off.
     */
    public static Bitmap bitmapAndSelection(Bitmap bmpForDo, Bitmap bmpSeleccion) {
        Bitmap bmpDestino = Bitmap.createBitmap(bmpSeleccion.getWidth(), bmpSeleccion.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpDestino);
    	Paint mPaint = new Paint();
		mPaint.setFilterBitmap(true);
		canvas.drawBitmap(bmpForDo, 0, 0, mPaint);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        canvas.drawBitmap(bmpSeleccion, 0, 0, mPaint);
        return bmpDestino;
    }
	
    //-------------------------------------------------------------------

    // box blur of the alpha channel, first horizontal then vertical; the result is painted in red
    public static void blurBitmapAlpha(Context context, BackgroundTask backgroundTask, Bitmap bmpSeleccion, int radius) {

    	// Works in place on bmpSeleccion and reads only its alpha, replacing every colour with
    	// pure red. Progress runs 0..50 over the row pass and 50..100 over the column pass, and
    	// the blur is not cancellable.
    	if (backgroundTask != null)
    	{
    		backgroundTask.controlProgress("showPercent", context.getResources().getString(R.string.processing));
    	}
        int width = bmpSeleccion.getWidth();
        int height = bmpSeleccion.getHeight();

        // One scratch array sized for the longer side plus the padding on both ends serves both
        // passes.
        int mayorAncho = Math.max(width, height);

        int ini = 0;

        // Each output pixel p is the sum of the 2*(radius/2) alpha values at p - radius/2 .. p +
        // radius/2 - 1 divided by divisorN, with the edge pixel repeated past each border. For
        // example, radius 4 averages positions p-2..p+1.
        int divisorN = radius;
     
        final int [] pixels = new int[mayorAncho + (radius / 2) * 2];  
     
        // 1. Horizontal blur
        for (int y=0; y < height; y++) {

        	if (backgroundTask != null)
        	{
        		// The mask test is true only for multiples of PROGRESS_ROWS, which works because
        		// 32 is a power of two. Rows 0, 32, 64 and so on report progress.
        		if (((PROGRESS_ROWS - 1) & y) == 0) {
        			int porcentaje = (int) (((float)y) * 50.0 /(float)height);
        			backgroundTask.controlProgress("updateProgress", new Integer(porcentaje).toString());
        		}
        	}
             
            int summa = 0;                        // resets everything for a new row
             
            // Reads from -radius/2 to radius/2 - 1 only fill the running sum. From x = radius/2
            // on, each step writes one output radius/2 positions behind the read.
            ini = -radius / 2;
            int fin = width + radius / 2;
            
            for (int x=ini; x<fin; x++)
            {
                int tempPixel;
                if (x<0)
                {
                    tempPixel = bmpSeleccion.getPixel(0, y); 
                }
                else if (x>=width)
                {
                    tempPixel = bmpSeleccion.getPixel(width-1, y); 
                } else {
                    tempPixel = bmpSeleccion.getPixel(x, y); 
                }
                int alfa = Color.alpha(tempPixel) & 255;
                // pixels keeps the original alpha at the padded index x + radius/2. The value
                // dropped from the sum later is therefore the unblurred one, even though the
                // bitmap is being overwritten.
                pixels[x+radius/2] = alfa;            // get the alfa value
                if (x < radius/2)
                {
                	summa += alfa;
             
                }
                else
                {
                    // The write position x - radius/2 is never ahead of the read position x, so no
                    // pixel in this row is overwritten before it has been read.
                    int media = summa / divisorN;
                    bmpSeleccion.setPixel(x-radius/2, y, Color.argb(media, 255, 0, 0));
                    // Slides the window: it adds the value just read and drops the one radius
                    // positions back, at pixels index x - radius/2.
                    summa += pixels[x+radius/2];
                    summa -= pixels[x-radius/2];
                }
             
            }
        }

        // 2. Vertical blur
        for (int x=0; x < width; x++) {

        	if (backgroundTask != null)
        	{
        		if (((PROGRESS_ROWS - 1) & x) == 0) {
        			// The column pass reads the alpha the row pass wrote, so together they form a
        			// 2D box blur.
        			int porcentaje = (int) (((float)x) * 50.0 /(float)width + 50.0);
        			backgroundTask.controlProgress("updateProgress", new Integer(porcentaje).toString());
        		}
        	}

            int summa = 0;                        // resets everything for a new column
            
            ini = -radius / 2;
            int fin = height + radius / 2;
            for (int y=ini; y<fin; y++)
            {
                int tempPixel;
                if (y<0)
                {
                    tempPixel = bmpSeleccion.getPixel(x, 0);
                }
                else if (y>=height)
                {
                    tempPixel = bmpSeleccion.getPixel(x, height-1);
                } else {
                    tempPixel = bmpSeleccion.getPixel(x, y);
                }
                int alfa = Color.alpha(tempPixel) & 255;
                // Same buffer and sliding window as the row pass, along y.
                pixels[y+radius/2] = alfa;            // get the alfa value
                if (y < radius/2)
                {
                	summa += alfa;            
                }
                else
                {
                    int media = summa / divisorN;
                    bmpSeleccion.setPixel(x, y-radius/2, Color.argb(media, 255, 0, 0));
                    summa += pixels[y+radius/2];
                    summa -= pixels[y-radius/2];
                }
     
            }
        }
    	// The dialog is closed only when a task was given, after both passes have finished.
    	if (backgroundTask != null)
    	{
        	backgroundTask.controlProgress("closeDialog", "");
    	}
    }

    // --- predefined selections

    public static final int PREDEF_SEL_TODO = 1;
    /**
     * Modes for predefinedSel. Any value outside these returns null.
     */
    public static final int PREDEF_SEL_GRAD_H = 2;
    public static final int PREDEF_SEL_GRAD_V = 3;
    public static final int PREDEF_SEL_RADIAL__CODE = 4;
    public static final int PREDEF_SEL_RADIAL = 5;
    public static final int PREDEF_SEL_PAPER = 6;

    // builds a predefined selection bitmap of size width/div x height/div (alpha 0 ... 127)
    public static Bitmap predefinedSel(Context context, int preSel_mode, int width, int height, int div) {
    	int canvas_color;
    	
		// #7FFF0000 transparent red
		canvas_color = 0x7FFF0000;
		
		Bitmap bmpPre = null;

		// Mask sizes are width/div x height/div. The coded modes paint 0x7FFF0000, red at alpha
		// 127 for full strength, and the two resource modes load drawables.
		switch (preSel_mode) {
			case PREDEF_SEL_TODO:
				// Full strength, 127, everywhere.
				bmpPre = createBitmapBgColor(width/div, height/div, canvas_color);
				break;
			case PREDEF_SEL_GRAD_H:
				// Masking off the alpha gives the same red at alpha 0, so the strength rises from
				// 0 at the left to nearly 127 at the right edge.
				bmpPre = createBitmapGradient(width/div, height/div, canvas_color & 0x00FFFFFF, canvas_color, false);
				break;
			case PREDEF_SEL_GRAD_V:
				// Same ramp, top to bottom.
				bmpPre = createBitmapGradient(width/div, height/div, canvas_color & 0x00FFFFFF, canvas_color, true);
				break;
			case PREDEF_SEL_RADIAL__CODE:
			{
				
				// Fills a circle of radius 0.9 times half the shorter side in a lado x lado
				// square, then stretches it to the mask size, so a non-square mask gets an
				// ellipse. The alpha is then blurred with a box 3/4 of lado. For example, 400x300
				// gives lado 300, centre 150, radius 135 and blur 225.
				int lado = width/div;
				if (width/div > height/div) {
					lado = height/div;
				}
				
				float RADIO = (float) (lado / 2);
				float CENTROXY = RADIO;
				float CIRCULO_ANTIALIAS = 0.90f;
				int RADIO_BLUR = lado * 3/4 ;
				
				Bitmap tmpSel = createBitmapBgColor(lado, lado, 0x00000000); // transparente
            	Canvas tmpBuffer = new Canvas(tmpSel);
				Paint pBrush = new Paint();
		    	pBrush.setColor(canvas_color);
		    	tmpBuffer.drawCircle(CENTROXY, CENTROXY, CIRCULO_ANTIALIAS * RADIO, pBrush);
				tmpBuffer = null;
		    	pBrush = null;
				bmpPre = resizeXY(tmpSel, width/div, height/div);
				tmpSel = null;
				// No task is passed, so this blur shows no progress.
				Images.blurBitmapAlpha(context, null, bmpPre, RADIO_BLUR); // 3/4 r
				break;
			}
			case PREDEF_SEL_RADIAL:
			{
				
				Bitmap bm = null;

				// width and height are reassigned to the mask size, so the fallbacks below halve
				// and quarter the divided size.
				width = width/div;
				height = height/div;
				
				// intento cargar el de pantalla (bastante natural)

				try {
					// loadSel returns null on any Exception or OutOfMemoryError, and that null is
					// what moves on to the next smaller size.
					bm = loadSel(context, R.drawable.sel_radial, width, height);
				}
				catch (OutOfMemoryError err) {
					bm = null;
                }

				if (bm == null) {
					// no anduvo con el tamaño normal, prueba con el mediano
		            try {
	            		bm = loadSel(context, R.drawable.sel_radial, width/2, height/2);
		            }
		            catch (OutOfMemoryError err) {
		            	bm = null;
	                }			
				}
				
				// ya no anduvo, va a cargar el chiquito
				
				if (bm == null) {
	        		// The quarter size is the last attempt. If it also returns null, the mode
	        		// returns null, and a smaller mask is returned at its smaller size.
	        		bm = loadSel(context, R.drawable.sel_radial, width/4, height/4);
				}

            	bmpPre = bm;

    			break;
			}
			case PREDEF_SEL_PAPER:
			{
				
				Bitmap bm = null;

				width = width/div;
				height = height/div;

				try {
					// Same three-step fallback as the radial mode (full, half, quarter), using the
					// paper drawable.
					bm = loadSel(context, R.drawable.sel_paper, width, height);
				}
				catch (OutOfMemoryError err) {
					bm = null;
                }


				if (bm == null) {
	            	// no anduvo con el tamaño normal, prueba con el mediano
		            try {
	            		bm = loadSel(context, R.drawable.sel_paper, width/2, height/2);
		            }
		            catch (OutOfMemoryError err) {
		            	bm = null;
	                }			
				}
				
				// ya no anduvo, va a cargar el chiquito
				
				if (bm == null) {
	        		bm = loadSel(context, R.drawable.sel_paper, width/4, height/4);
				}

            	bmpPre = bm;

            	break;
			}
			default:
				break;
		}

    	return bmpPre;
    }

    /**
     * Gets a bitmap for id_resource from BitmapScaler with req_width, then stretches it to exactly
     * req_width x req_height. Returns null when either step throws or runs out of memory.
     */
    public static Bitmap loadSel(Context context, int id_resource, int req_width, int req_height) {
    	
    	Bitmap bm = null;
    	
    	try {
    		BitmapScaler bms = new BitmapScaler(context.getResources(), id_resource, req_width);
    		bm = bms.getScaled();
            bm = resizeXY(bm, req_width, req_height);
    	} catch (Exception e) {
    	} catch (OutOfMemoryError err) {
        }
    
    	return bm;
    }
    
    //-------------------------------------------------------------------

    // Filters

    
	public static String processingText(Context context, String title) {
		// Builds the title between dashes, a blank line, then the localized processing string.
		return "--- " + title + " ---" + "\n\n" + context.getResources().getString(R.string.processing);
	}
    
	/* Engine */
	
	public static void do2valCombiFilterBriConSatRGB(Context context, BackgroundTask backgroundTask, Bitmap bmpForDo,
											 int brightness_MAX, int brightness_MIN, int contrast_MAX, int contrast_MIN,
											 int saturation_MAX, int saturation_MIN,
											 int red_MAX, int red_MIN, int green_MAX, int green_MIN, int blue_MAX, int blue_MIN,
											 Bitmap bmpSeleccion, SelectionInterpolator selNor) {

		// Applies saturation, then brightness plus per-channel offsets, then contrast to each
		// pixel of bmpForDo in place. Each setting is interpolated by the strength j: j 0 uses the
		// _MIN value and j 127 the _MAX value. Without a selection every pixel uses j 127, so only
		// the _MAX values matter.
		int width = bmpForDo.getWidth();
		int height = bmpForDo.getHeight();
		int mayorAncho = Math.max(width, height);

		int[] pixels = new int[mayorAncho];  

		// The tables are indexed by j, so selNor.value must return 0..127.
		int[] tabla_bri = new int[128];
		double[] tabla_con = new double[128];
		double[] tabla_sat = new double[128];
		int[] tabla_red = new int[128];
		int[] tabla_green = new int[128];
		int[] tabla_blue = new int[128];
		
		int bright = 0, r = 0, blue = 0, green = 0;
		double contrast = 0, factor = 0;
		float saturation = 0;
		// Each diff is the change per strength step, so entry i holds MIN + diff*i.
		float diffB = (float)(brightness_MAX - brightness_MIN)/127.0f;
		float diffC = (float)(contrast_MAX - contrast_MIN)/127.0f;		
		float diffS = (float)(saturation_MAX - saturation_MIN)/127.0f;			
		float diffR = (float)(red_MAX - red_MIN)/127.0f;
		float diffG = (float)(green_MAX - green_MIN)/127.0f;
		float diffBL = (float)(blue_MAX - blue_MIN)/127.0f;
		// Without a selection only entry 127 is ever read, so it is the only one computed.
		for (int i = (bmpSeleccion == null) ? 127 : 0; i <= 127; i++) {
			// Brightness and RGB percentages become offsets of up to 254 through 2.54, truncated
			// toward zero. For example, 20 gives 50.8, which becomes 50, and -20 gives -50.
			bright = (int) ((brightness_MIN + (diffB * (float)i))*2.54f);
			tabla_bri[i] = bright;
			// Contrast percent c becomes ((100 + c)/100) squared: c 0 gives 1, c 10 gives 1.21,
			// and c -100 gives 0.
			contrast = (100.0f + (float)(contrast_MIN + (diffC * (float)i)))/100.0;
			factor = Math.pow(contrast, 2);
			tabla_con[i] = factor;
			// Saturation percent s becomes 1 + s/100: -100 gives 0, full grey, and -40 gives 0.6.
			saturation = ((float)(saturation_MIN + (diffS * (float)i))/100.0f) + 1.0f;
			tabla_sat[i] = saturation;
			r = (int) ((red_MIN + (diffR * (float)i))*2.54f);
			tabla_red[i] = r;
			green = (int) ((green_MIN + (diffG * (float)i))*2.54f);
			tabla_green[i] = green;
			blue = (int) ((blue_MIN + (diffBL * (float)i))*2.54f);
			tabla_blue[i] = blue;
		}
		
		// main loop
		
		boolean dagregaSaturation = ((saturation_MAX != 0) || (saturation_MIN != 0)) ? true :false;
		// Each step is skipped when both of its bounds are 0, because a factor of 1 would leave
		// the pixel unchanged apart from rounding.
		boolean dagregaContraste = ((contrast_MAX != 0) || (contrast_MIN != 0)) ? true :false;
		
		// This is the same object as bmpForDo, so results are written in place and the bitmap must
		// be mutable.
		Bitmap bmpDestino = bmpForDo; // init

		for (int y = 0; y < height; y++) {

			// Cancellation is checked once per row, so a cancelled run leaves the rows above
			// already filtered and still closes the dialog.
			if (backgroundTask != null) {
				if (backgroundTask.isCancelled()) {
					break;
				}
			}
			
			if (backgroundTask != null)
			{
				if (((PROGRESS_ROWS - 1) & y) == 0) {
					int porcentaje = (int) (((float)y) * 100.0 /(float)height);
					backgroundTask.controlProgress("updateProgress", new Integer(porcentaje).toString());
				}
			}
			
		// Each row is read into a fresh buffer before any of its pixels are rewritten, so every
		// pixel is computed from its original value.
		pixels = new int[mayorAncho];  
		bmpDestino.getPixels(pixels, 0, width, 0, y, width, 1);

		// normal loop
		for (int x = 0; x < width; x++) {
			// luminance weights: 0.299, 0.587, 0.114

			int j = 127;
			if (bmpSeleccion == null) {
				
			} else {
				j = selNor.value(x, y);
			}

			// >>> 24 keeps the alpha unsigned in 0..255. Alpha passes through unchanged.
			int theAlfa = pixels[x] >>> 24;
			int eRed  = (pixels[x] >> 16) & 0xFF;
			int eGreen  = (pixels[x] >> 8) & 0xFF;
			int eBlue  = pixels[x] & 0xFF;

			// Saturation ---------------------

			if (dagregaSaturation)
			{
				// Moves each channel away from its luminance grey by the factor, or toward it when
				// the factor is below 1. A factor of 0 makes all three channels grey. Values
				// pushed outside 0..255 are clamped after the brightness step.
				int theEGrey  = (int) (0.299 * eRed + 0.587 * eGreen + 0.114 * eBlue);
				saturation = (float)tabla_sat[j];
				eRed = (int) (theEGrey + saturation * (eRed - theEGrey));
				eBlue = (int) (theEGrey + saturation * (eBlue - theEGrey));
				eGreen = (int) (theEGrey + saturation * (eGreen - theEGrey));	
			}

			// Brightness ---------------------

			bright = tabla_bri[j];

			blue = tabla_blue[j];

			r = (tabla_red[j]);

			green = (tabla_green[j]);

			// 0-255 clamp

			eRed = eRed + r + bright;
			
			// Clamps to 0..255 after adding the channel offset and the brightness offset.
			if (eRed > 255) {
				eRed = 255;
			} else {
				if (eRed < 0) {
					eRed = 0;
				}
			}

			eGreen = eGreen + green + bright; 

			if (eGreen > 255) {
				eGreen = 255;
			} else {
				if (eGreen < 0) {
					eGreen = 0; 
				}
			}

			eBlue = eBlue + blue + bright;  					
				
			if (eBlue > 255) {
				eBlue = 255;
			} else {
				if (eBlue < 0) {
					eBlue = 0;
				}
			}

			// Contrast ---------------------

			if (dagregaContraste)
			{
				factor = tabla_con[j];

				// Scales each channel's distance from mid-grey, then clamps. With factor 1.21, 200
				// becomes ((1.21*(200/255 - 0.5)) + 0.5)*255, about 215.
				eRed = (int) (((factor * (eRed / 255.0 - 0.5)) + 0.5) * 255);
				if (eRed < 0) {eRed = 0;};
				if (eRed > 255) {eRed = 255;};

				eGreen = (int) (((factor * (eGreen / 255.0 - 0.5)) + 0.5) * 255);
				if (eGreen < 0) {eGreen = 0;};
				if (eGreen > 255) {eGreen = 255;};

				eBlue = (int) (((factor * (eBlue / 255.0 - 0.5)) + 0.5) * 255);
				if (eBlue < 0) {eBlue = 0;};
				if (eBlue > 255) {eBlue = 255;};
					
			}
			
			bmpDestino.setPixel(x, y, Color.argb(theAlfa, eRed, eGreen, eBlue));
			
		} // 2nd for (x)
		
		} // 1st for (y)

		// Runs after a cancelled loop as well, so the dialog is closed in either case.
		if (backgroundTask != null)
		{
			backgroundTask.controlProgress("closeDialog", "");
		}
	}

	/**
	 * Replaces each pixel with its truncated luminance grey in place, keeping its alpha. The whole
	 * image is processed, with no selection.
	 */
	public static void doGreyScaleAll(Context context, BackgroundTask backgroundTask, Bitmap bmpForDo) {
		
		int width = bmpForDo.getWidth();
		int height = bmpForDo.getHeight();

		for (int y = 0; y < height; y++) {
			
			// The loop stops between rows when the task is cancelled, so the rows above stay grey
			// and the rest are untouched.
			if (backgroundTask != null) {
				if (backgroundTask.isCancelled()) {
					break;
				}
			}
			
			if (backgroundTask != null) {
				if (((PROGRESS_ROWS - 1) & y) == 0) {
					int porcentaje = (int) (((float)y) * 100.0 /(float)height);
					backgroundTask.controlProgress("updateProgress", new Integer(porcentaje).toString());
				}
			}
			
			// no aplico un selector invertido porque no me importa el cambio gradual		

			for (int x = 0; x < width; x++) {
	
				int pixelColor = bmpForDo.getPixel(x, y);
				int theAlfa = pixelColor >>> 24;
				// eGrey holds the red channel until it is overwritten with the weighted sum below.
				int eGrey  = Color.red(pixelColor);
				int eGreen = Color.green(pixelColor);
				int eBlue  = Color.blue(pixelColor);
			
				eGrey  = (int)(eGrey  * 0.299 + eGreen * 0.587 + eBlue  * 0.114);
	
				pixelColor = Color.argb(theAlfa, eGrey, eGrey, eGrey);
				bmpForDo.setPixel(x, y, pixelColor);
				
			}
		}

		if (backgroundTask != null) {
			backgroundTask.controlProgress("closeDialog", "");
		}
	}

	/**
	 * Turns each pixel into its luminance grey plus depth times a per-channel weight, in place,
	 * keeping its alpha. For example, Combi_Sepia's depth 64 with weights 1.0, 0.5 and 0.0 turns
	 * grey 100 into 164, 132, 100.
	 */
	public static void doSepiaToningAll(Context context, BackgroundTask backgroundTask, Bitmap bmpForDo, int depth, double rr, double rg, double rb) {
		
		int width = bmpForDo.getWidth();
		int height = bmpForDo.getHeight();

		for (int y = 0; y < height; y++) {

			if (backgroundTask != null) {
				if (backgroundTask.isCancelled()) {
					break;
				}
			}

			if (backgroundTask != null) {
				if (((PROGRESS_ROWS - 1) & y) == 0) {
					int porcentaje = (int) (((float)y) * 100.0 /(float)height);
					backgroundTask.controlProgress("updateProgress", new Integer(porcentaje).toString());
				}
			}

			// no aplico un selector invertido porque no me importa el cambio gradual		

			for (int x = 0; x < width; x++) {

				int pixelColor = bmpForDo.getPixel(x, y);
				
				int aColor = pixelColor >>> 24;
				int rColor = (pixelColor >> 16) & 0xFF;
				int gColor = (pixelColor >> 8) & 0xFF;
				int bColor = pixelColor & 0xFF;
			
				int colorGris = (int)(rColor * 0.299 + gColor * 0.587 + bColor * 0.114);
	
				rColor = (int) (colorGris + depth * rr);
				// Only the upper bound is clamped. With the non-negative weights the Combi_
				// methods pass, no channel goes below the grey value.
				if (rColor > 255) {
					rColor = 255; 
				}
				gColor = (int) (colorGris + depth * rg);
				if (gColor > 255) {
					gColor = 255; 
				}
				bColor = (int) (colorGris + depth * rb);					
				if (bColor > 255) {
					bColor = 255; 
				}
	
				pixelColor = Color.argb(aColor, rColor, gColor, bColor);
				
				bmpForDo.setPixel(x, y, pixelColor);

			}
		}

		if (backgroundTask != null) {
			backgroundTask.controlProgress("closeDialog", "");
		}
	}

    // ---

	private static void combi_2valCombiFilterBriConSatRGB(Context context, BackgroundTask backgroundTask,
          Bitmap bmpForDo,
          int brightness_MAX, int brightness_MIN, int contrast_MAX, int contrast_MIN,
          int saturation_MAX, int saturation_MIN,
          int red_MAX, int red_MIN, int green_MAX, int green_MIN, int blue_MAX, int blue_MIN,
          int preSel_mode) {
    	
    	
	    /** Brightness & Saturation & Contrast & R&G&B
	     *
	     */
    	
    	int canvas_width = bmpForDo.getWidth();
    	int canvas_height = bmpForDo.getHeight();
    	
    	// The selection is built at full canvas size (div 1).
    	Bitmap bmpSel = predefinedSel(context, preSel_mode, canvas_width, canvas_height, 1);
    	
    	// Builds the mask at canvas size from preSel_mode and wraps it, so the engine can look up
    	// a strength per pixel.
    	SelectionInterpolator selNor = new SelectionInterpolator(canvas_width, canvas_height, bmpSel);
    	
    	// Passing the mask as bmpSeleccion makes the engine read a strength for every pixel, so
    	// each setting varies across the image between its _MIN and _MAX values.
    	do2valCombiFilterBriConSatRGB(context, backgroundTask, bmpForDo,
									  brightness_MAX, brightness_MIN, contrast_MAX, contrast_MIN, saturation_MAX, saturation_MIN,
									  red_MAX, red_MIN, green_MAX, green_MIN, blue_MAX, blue_MIN,
									  bmpSel, selNor);
	    
    }

	/**
	 * Maps each pixel's luminance through row 0 of the gradient bitmap and blends the result with
	 * the original by doIntensity/255 times j/127, in place, keeping the alpha. Without a
	 * selection j is 127.
	 */
	public static void doColorGradientFilterSel(Context context, BackgroundTask backgroundTask, Bitmap bmpForDo,
								  Bitmap bmpGradientFx, int doIntensity,
								  Bitmap bmpSeleccion, SelectionInterpolator selNor) {
		// the gradient bitmap has 256 columns, indexed by the luminance (0..255) of each pixel

		int width = bmpForDo.getWidth();
		int height = bmpForDo.getHeight();

		float alfaC, alfaB;
		
		for (int y = 0; y < height; y++) {
			
			if (backgroundTask != null) {
				if (backgroundTask.isCancelled()) {
					break;
				}
			}
			
			if (backgroundTask != null) {
				if (((PROGRESS_ROWS - 1) & y) == 0) {
					int porcentaje = (int) (((float)y) * 100.0 /(float)height);
					backgroundTask.controlProgress("updateProgress", new Integer(porcentaje).toString());
				}
			}

			for (int x = 0; x < width; x++) {

				int j = 127;
				if (bmpSeleccion == null) {
					
				} else {
					j = selNor.value(x, y);
				}
				
				// Strength 0 gives alfaC 0, so skipping these pixels gives the same result as
				// blending them and saves the lookups.
				if (j != 0) {
	
					int pixelColor = bmpForDo.getPixel(x, y);
					int theAlfa = pixelColor >>> 24;
					int eRed  = (pixelColor >> 16) & 0xFF;
					int eGreen  = (pixelColor >> 8) & 0xFF;
					int eBlue  = pixelColor & 0xFF;
					
					int eValueBase = (int) (eRed  * 0.299 + eGreen * 0.587 + eBlue  * 0.114);
					
					// Luminance is at most 255 because the weights sum to 1, so the gradient must
					// be at least 256 pixels wide. Combi_Vintage passes exactly 256.
					int colorAux = bmpGradientFx.getPixel(eValueBase, 0); // BuscaPixel
					int gradRed = Color.red(colorAux);
					int gradGreen = Color.green(colorAux);
					int gradBlue = Color.blue(colorAux);
					
					// blend original and gradient colour by intensity and selection value
					alfaC = doIntensity / 255.0f * j / 127.0f;
					alfaB = 1.0f - alfaC;
					
					// The two weights sum to 1, so each channel stays between the original and the
					// gradient value and needs no clamp.
					pixelColor = Color.argb(theAlfa, (int) (eRed * alfaB + gradRed * alfaC),
							(int) (eGreen * alfaB + gradGreen * alfaC), (int) (alfaB * eBlue + alfaC * gradBlue));
					bmpForDo.setPixel(x, y, pixelColor);
				
				}
				
			}
		}

		if (backgroundTask != null) {
			backgroundTask.controlProgress("closeDialog", "");
		}
	}

	/**
	 * Greyscale with an equal lift: depth 64 with weights 1, 1, 1 adds 64 to every channel of the
	 * grey, capped at 255. 638 is passed to BorderMaker only when with_border is set.
	 */
	public static void Combi_Film(Context context, BackgroundTask bt, Bitmap canvas, boolean with_border) {
		Images.doSepiaToningAll(context, bt, canvas, 64, 1.0, 1.0, 1.0);
		if (with_border) {
			BorderMaker.drawBorder(context, bt, canvas, 638);
		}
	}

	/**
	 * Greyscale first, then the optional border, so the border call works on the already grey
	 * bitmap.
	 */
	public static void Combi_Grey(Context context, BackgroundTask bt, Bitmap bmpForDo, boolean boolean_border) {
		Images.doGreyScaleAll(context, bt, bmpForDo);
		if (boolean_border) {
			BorderMaker.drawBorder(context, bt, bmpForDo, 601);
		}
	}
	
	/**
	 * The border call comes first here, so the gradient mapping below also runs over whatever the
	 * border call left in the bitmap.
	 */
	public static void Combi_Vintage(final int modo, Context context, BackgroundTask bt, Bitmap canvas, boolean boolean_border) {

		if (boolean_border) {
			BorderMaker.drawBorder(context, bt, canvas, 612);
		}

		int intensidadSel = 0; 
		int color1Rgb = 0;
		int color2Rgb = 0xFFFFFF00; // amarillo limon
		
		// Modes 1..5 choose the dark end colour and the intensity, with lemon yellow as the light
		// end except in mode 5. Any other mode uses 0 for both ends, so the blend at 128 scales
		// each channel to about half.
		switch (modo) {
		case 1:
			intensidadSel = 64;
			color1Rgb = 0xFF900000; // rojo oscuro
			break;
		case 2:
			intensidadSel = 128;
			color1Rgb = 0xFF900000; // rojo oscuro
			break;
		case 3:
			intensidadSel = 128;
			color1Rgb = 0xFF000090; // azul oscuro
			break;
		case 4:
			intensidadSel = 128;
			color1Rgb = 0xFF303030; // gris oscuro
			break;
		case 5:
			intensidadSel = 128;
			color1Rgb = 0xFF804000; // marron
			color2Rgb = 0xFFFFC080;
			break;
		default:
			intensidadSel = 128;
			color1Rgb = 0;
			color2Rgb = 0;
			break;
		}

		int ranges = 256;     // at this time, this is the fixed number of ranges => handling 0 .. 255
		// Column i holds color1Rgb moved i/256 of the way toward color2Rgb, so luminance 0 maps to
		// color1Rgb exactly.
		Bitmap bmpGradientFx = createBitmapGradient(ranges, 1, color1Rgb, color2Rgb, false);

		// A null selection applies the mix at full strength to every pixel.
		doColorGradientFilterSel(context, bt, canvas, bmpGradientFx, intensidadSel, null, null);

	}

	/**
	 * Sepia tint from doSepiaToningAll, adding 64 to red, 32 to green and 0 to blue over the grey,
	 * then the optional border.
	 */
	public static void Combi_Sepia(Context context, BackgroundTask bt, Bitmap bmpForDo, boolean boolean_border) {
		Images.doSepiaToningAll(context, bt, bmpForDo, 64, 1.0, 0.5, 0.0);
		if (boolean_border) {
			BorderMaker.drawBorder(context, bt, bmpForDo, 602);
		}
	}

	/**
	 * The paper mask drives brightness from -20 at strength 0 to 20 at 127, and saturation from
	 * -40 to -20. Contrast and RGB stay 0.
	 */
	public static void Combi_Old(Context context, BackgroundTask bt, Bitmap canvas, boolean boolean_border) {
		if (boolean_border) {
			BorderMaker.drawBorder(context, bt, canvas, 602);
		}
		combi_2valCombiFilterBriConSatRGB(context, bt, canvas, 20, -20, 0, 0, -20, -40, 0, 0, 0, 0, 0, 0, PREDEF_SEL_PAPER);
	}

	/**
	 * Like Combi_Old, with brightness -25..25, saturation -50..-20 and a fixed blue offset of -5
	 * percent.
	 */
	public static void Combi_Old2(Context context, BackgroundTask bt, Bitmap canvas, boolean boolean_border) {
		if (boolean_border) {
			BorderMaker.drawBorder(context, bt, canvas, 602);
		}
		combi_2valCombiFilterBriConSatRGB(context, bt, canvas, 25, -25, 0, 0, -20, -50, 0, 0, 0, 0, -5, -5, PREDEF_SEL_PAPER);
	}

	/**
	 * Brightness -30..30, saturation -60..-20 and a fixed blue offset of -10 percent over the
	 * paper mask.
	 */
	public static void Combi_Old3(Context context, BackgroundTask bt, Bitmap canvas, boolean boolean_border) {
		if (boolean_border) {
			BorderMaker.drawBorder(context, bt, canvas, 602);
		}
		combi_2valCombiFilterBriConSatRGB(context, bt, canvas, 30, -30, 0, 0, -20, -60, 0, 0, 0, 0, -10, -10, PREDEF_SEL_PAPER);
	}

	/**
	 * Brightness -35..35, saturation -70..-20 and a fixed blue offset of -15 percent over the
	 * paper mask.
	 */
	public static void Combi_Old4(Context context, BackgroundTask bt, Bitmap canvas, boolean boolean_border) {
		if (boolean_border) {
			BorderMaker.drawBorder(context, bt, canvas, 602);
		}
		combi_2valCombiFilterBriConSatRGB(context, bt, canvas, 35, -35, 0, 0, -20, -70, 0, 0, 0, 0, -15, -15, PREDEF_SEL_PAPER);
	}

	/**
	 * Brightness -35..35 and saturation -100..-50, so the weakest mask areas lose all colour. RGB
	 * offsets are 0.
	 */
	public static void Combi_Old5(Context context, BackgroundTask bt, Bitmap canvas, boolean boolean_border) {
		if (boolean_border) {
			BorderMaker.drawBorder(context, bt, canvas, 602);
		}
		combi_2valCombiFilterBriConSatRGB(context, bt, canvas, 35, -35, 0, 0, -50, -100, 0, 0, 0, 0, 0, 0, PREDEF_SEL_PAPER);
	}

	/**
	 * Same as Combi_Old5, plus a fixed blue offset of -15 percent.
	 */
	public static void Combi_Old6(Context context, BackgroundTask bt, Bitmap canvas, boolean boolean_border) {
		if (boolean_border) {
			BorderMaker.drawBorder(context, bt, canvas, 602);
		}
		combi_2valCombiFilterBriConSatRGB(context, bt, canvas, 35, -35, 0, 0, -50, -100, 0, 0, 0, 0, -15, -15, PREDEF_SEL_PAPER);
	}

	/**
	 * Saturation -100 at both ends makes every pixel grey. The radial mask then moves brightness
	 * from -10 at strength 0 to 5 at full strength, with a fixed contrast of 5, and the border
	 * comes after the filter.
	 */
	public static void Combi_RadialGrey(Context context, BackgroundTask bt, Bitmap canvas, boolean boolean_border) {
		combi_2valCombiFilterBriConSatRGB(context, bt, canvas, 5, -10, 5, 5, -100, -100, 0, 0, 0, 0, 0, 0, PREDEF_SEL_RADIAL);
		if (boolean_border) {
			BorderMaker.drawBorder(context, bt, canvas, 602);
		}
	}

	/**
	 * Like Combi_RadialGrey, with brightness -15..10 and a fixed contrast of 10.
	 */
	public static void Combi_RadialGrey2(Context context, BackgroundTask bt, Bitmap canvas, boolean boolean_border) {
		combi_2valCombiFilterBriConSatRGB(context, bt, canvas, 10, -15, 10, 10, -100, -100, 0, 0, 0, 0, 0, 0, PREDEF_SEL_RADIAL);
		if (boolean_border) {
			BorderMaker.drawBorder(context, bt, canvas, 602);
		}
	}

	/**
	 * Grey with the same radial brightness as Combi_RadialGrey, plus fixed offsets of 12 percent
	 * on red and -12 on blue, 30 and -30 levels after the 2.54 scaling.
	 */
	public static void Combi_RadialSepia(Context context, BackgroundTask bt, Bitmap canvas, boolean boolean_border) {
		combi_2valCombiFilterBriConSatRGB(context, bt, canvas, 5, -10, 5, 5, -100, -100, 12, 12, 0, 0, -12, -12, PREDEF_SEL_RADIAL);
		if (boolean_border) {
			BorderMaker.drawBorder(context, bt, canvas, 602);
		}
	}

	/**
	 * Combi_RadialGrey2's brightness and contrast with Combi_RadialSepia's red and blue offsets.
	 */
	public static void Combi_RadialSepia2(Context context, BackgroundTask bt, Bitmap canvas, boolean boolean_border) {
		combi_2valCombiFilterBriConSatRGB(context, bt, canvas, 10, -15, 10, 10, -100, -100, 12, 12, 0, 0, -12, -12, PREDEF_SEL_RADIAL);
		if (boolean_border) {
			BorderMaker.drawBorder(context, bt, canvas, 602);
		}
	}

}
