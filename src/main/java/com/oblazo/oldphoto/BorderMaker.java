/*
 * Paints decorative frames directly onto a bitmap, chosen by a numeric border code. drawBorder
 * maps each code to one or more calls to baseBorder, irregularBorder, the two film painters or
 * artBorder. Each call opens its own Canvas on the same bitmap, so stacked calls paint in order
 * and later strokes cover earlier ones; a blurred, 25%-alpha black stroke usually comes first as a
 * shadow. Sizes are percentages (film: sixteenths) of the shorter side, so borders scale with
 * resolution. borderName gives short labels for the same codes.
 */
package com.oblazo.oldphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

public class BorderMaker {
	/**
	 * Equals the number of codes from 601 to 648 that drawBorder handles.
	 */
	public static int COUNT = 48;
	/**
	 * Joins the codes of lote1 with those of lote6 and lote7 (637–648), 24 entries in all.
	 */
	static int[] loteOldPhoto={601,602,603,604,605,606,607,608,609,610,611,612,
		637,638,639,640,641,642,643,644,645,646,647,648};
	/**
	 * Texture codes 2001–2008, listed with 2007 and 2008 first.
	 */
	static int[] loteOldPhotoTextures={2007,2008,2001,2002,2003,2004,2005,2006};
	/**
	 * lote1 to lote7 split 601–648 into consecutive, non-overlapping runs.
	 */
	static int[] lote1={601,602,603,604,605,606,607,608,609,610,611,612};
	static int[] lote2={613,614,615,616,617,618,619,620,621,622};
	static int[] lote3={623,624,625,626};
	static int[] lote4={627,628,629,630,631,632};
	static int[] lote5={633,634,635,636};
	static int[] lote6={637,638};
	static int[] lote7={639,640,641,642,643,644,645,646,647,648};
	/**
	 * Returns the short label for a border or texture code.
	 */
	public static String borderName(int i){
		// Codes not listed below keep this decimal form, so 0 gives "0" and 700 gives "700".
		String nombre=""+i;
		switch(i){
		case 601: nombre="WH";    break;
		case 602: nombre="WH 2";  break;
		case 603: nombre="WHR";   break;
		case 604: nombre="WHR 2"; break;
		case 605: nombre="BL";    break;
		case 606: nombre="BL 2";  break;
		case 607: nombre="BLR";   break;
		case 608: nombre="BLR 2"; break;
		case 609: nombre="WHS";   break;
		case 610: nombre="WHS 2"; break;
		case 611: nombre="BLS";   break;
		case 612: nombre="BLS 2"; break;
		
		case 613: nombre="WH-BL"; break;
		case 614: nombre="WH-BR"; break;
		case 615: nombre="WH-RE"; break;
		case 616: nombre="WH-OR"; break;
		case 617: nombre="WH-YE"; break;
		case 618: nombre="WH-GR"; break;
		case 619: nombre="WH-CY"; break;
		case 620: nombre="WH-BU"; break;
		case 621: nombre="WH-PU"; break;
		case 622: nombre="WH-GY"; break;
			
		case 623: nombre="IRR-WH-L"; break;
		case 624: nombre="IRR-WH-R"; break;
		case 625: nombre="IRR-BL-L"; break;
		case 626: nombre="IRR-BL-R"; break;
		
		case 627: nombre="TRI 1";    break;
		case 628: nombre="TRI 2";    break;
		case 629: nombre="TRI 3";    break;
		case 630: nombre="TRI 4";    break;
		case 631: nombre="TRI 5";    break;
		case 632: nombre="TRI-6";    break;
		case 633: nombre="TRW 1";    break;
		case 634: nombre="TRW 2";    break;
		case 635: nombre="TRW 3";    break;
		case 636: nombre="TRW 4";    break;
		case 637: nombre="FILM-H";   break;
		case 638: nombre="FILM-V";   break;
		case 639: nombre="ART-WH-1"; break;
		case 640: nombre="ART-BL-1"; break;
		case 641: nombre="ART-WH-2"; break;
		case 642: nombre="ART-BL-2"; break;
		case 643: nombre="ART-WH-3"; break;
		case 644: nombre="ART-BL-3"; break;
		case 645: nombre="ART-WH-4"; break;
		case 646: nombre="ART-BL-4"; break;
		case 647: nombre="ART-WH-5"; break;
		case 648: nombre="ART-BL-5"; break;
			//2000 textures
		case 2001: nombre="Grunge"; break;
		case 2002: nombre="Spots"; break;
		case 2003: nombre="BL-Older"; break;
		case 2004: nombre="WH-Older"; break;
		case 2005: nombre="Vintage"; break;
		case 2006: nombre="Paint"; break;
		case 2007: nombre="R-light"; break;
		case 2008: nombre="R-shade"; break;
		}
		return nombre;
	}
	/**
	 * The bitmap is changed in place and must be mutable, since Canvas(Bitmap) rejects immutable
	 * bitmaps. context is only used for art and texture codes, and Ptarea may be null.
	 */
	public static void drawBorder(Context context,BackgroundTask Ptarea,Bitmap bitmap,int borderNumber){
		switch(borderNumber){
		// Code 0 returns before the progress callback at the end, so no closeDialog is sent;
		// unknown codes reach default and do send it.
		case 0:  return;
		// Strokes are centred on the image edge, so only half their width lands inside. For a
		// 1000x800 image the 5% white stroke is 40 px wide and 20 px of it shows, over the 3%
		// blurred shadow.
		case 601:baseBorder(bitmap,3.0f,0.0f,0x40000000,true);
			baseBorder(bitmap,5.0f,0.0f,0xffffffff,false);					
			break;
		case 602:baseBorder(bitmap,6.0f,0.0f,0x40000000,true);
			baseBorder(bitmap,10.0f,0.0f,0xffffffff,false);					
			break;
		// The square white stroke fills the outer corners. The rounded one, radius 6%, bulges
		// inward at each corner, so the inner opening gets rounded corners.
		case 603:baseBorder(bitmap,3.0f,6.0f,0x40000000,true);
			baseBorder(bitmap,5.0f,0.0f,0xffffffff,false);					
			baseBorder(bitmap,5.0f,6.0f,0xffffffff,false);					
			break;
		case 604:baseBorder(bitmap,6.0f,12.0f,0x40000000,true);
			baseBorder(bitmap,8.0f,0.0f,0xffffffff,false);					
			baseBorder(bitmap,8.0f,12.0f,0xffffffff,false);					
			break;
		case 605:baseBorder(bitmap,3.0f,0.0f,0x40000000,true);
			baseBorder(bitmap,5.0f,0.0f,0xff000000,false);					
			break;
		case 606:baseBorder(bitmap,6.0f,0.0f,0x40000000,true);
			baseBorder(bitmap,10.0f,0.0f,0xff000000,false);					
			break;
		case 607:baseBorder(bitmap,3.0f,6.0f,0x40000000,true);
			baseBorder(bitmap,5.0f,0.0f,0xff000000,false);					
			baseBorder(bitmap,5.0f,6.0f,0xff000000,false);					
			break;
		case 608:baseBorder(bitmap,6.0f,12.0f,0x40000000,true);
			baseBorder(bitmap,8.0f,0.0f,0xff000000,false);				
			baseBorder(bitmap,8.0f,12.0f,0xff000000,false);					
			break;
		case 609:  //White stamp small border
			// Offset 4 pushes the rectangle 4% outside each edge, so the 4%-wide stroke itself
			// lies fully outside the image. For an 800 px short side it spans -48 to -16 px, and
			// only its 32 px blur reaches inside, leaving a soft white edge.
			baseBorder(bitmap,4.0f,4.0f,0xffffffff,true,4);
				break;
		case 610:  //White stamp border
			  baseBorder(bitmap,8.0f,8.0f,0xffffffff,true,8);
			    break;
		case 611:  //Black stamp small border
			  baseBorder(bitmap,4.0f,4.0f,0xff000000,true,4);
				break;
		case 612:  //Black stamp border
			  baseBorder(bitmap,8.0f,8.0f,0xff000000,true,8);
			    break;
		case 613:  //WHITE-BLACK
			baseBorder(bitmap,7.0f,0.0f,0x40000000,true);
			baseBorder(bitmap,10.0f,0.0f,0xffffffff,false);					
			baseBorder(bitmap,1.0f,1.0f,0x40000000,true,-1);
			baseBorder(bitmap,4.0f,0.0f,0xff000000,false);					
			break;
		case 614:  //WHITE-BROWN
			baseBorder(bitmap,7.0f,0.0f,0x40000000,true);
			baseBorder(bitmap,10.0f,0.0f,0xffffffff,false);					
			baseBorder(bitmap,1.0f,1.0f,0x40000000,true,-1);
			baseBorder(bitmap,4.0f,0.0f,0xff7f3f00,false);					
			break;
		case 615:  //WHITE-RED
			baseBorder(bitmap,7.0f,0.0f,0x40000000,true);
			baseBorder(bitmap,10.0f,0.0f,0xffffffff,false);					
			baseBorder(bitmap,1.0f,1.0f,0x40000000,true,-1);
			baseBorder(bitmap,4.0f,0.0f,0xffff0000,false);					
			break;
		case 616:  //WHITE-ORANGE
			baseBorder(bitmap,7.0f,0.0f,0x40000000,true);
			baseBorder(bitmap,10.0f,0.0f,0xffffffff,false);					
			baseBorder(bitmap,1.0f,1.0f,0x40000000,true,-1);
			baseBorder(bitmap,4.0f,0.0f,0xffff7f00,false);					
			break;
		case 617:  //WHITE-YELLOW
			baseBorder(bitmap,7.0f,0.0f,0x40000000,true);
			baseBorder(bitmap,10.0f,0.0f,0xffffffff,false);					
			baseBorder(bitmap,1.0f,1.0f,0x40000000,true,-1);
			baseBorder(bitmap,4.0f,0.0f,0xffffff00,false);					
			break;
		case 618:  //WHITE-GREEN
			baseBorder(bitmap,7.0f,0.0f,0x40000000,true);
			baseBorder(bitmap,10.0f,0.0f,0xffffffff,false);					
			baseBorder(bitmap,1.0f,1.0f,0x40000000,true,-1);
			baseBorder(bitmap,4.0f,0.0f,0xff00ff00,false);					
			break;
		case 619:  //WHITE-CYAN
			baseBorder(bitmap,7.0f,0.0f,0x40000000,true);
			baseBorder(bitmap,10.0f,0.0f,0xffffffff,false);					
			baseBorder(bitmap,1.0f,1.0f,0x40000000,true,-1);
			baseBorder(bitmap,4.0f,0.0f,0xff00ffff,false);					
			break;
		case 620:  //WHITE-BLUE
			baseBorder(bitmap,7.0f,0.0f,0x40000000,true);
			baseBorder(bitmap,10.0f,0.0f,0xffffffff,false);					
			baseBorder(bitmap,1.0f,1.0f,0x40000000,true,-1);
			baseBorder(bitmap,4.0f,0.0f,0xff0000ff,false);					
			break;
		case 621:  //WHITE-PURPLE
			baseBorder(bitmap,7.0f,0.0f,0x40000000,true);
			baseBorder(bitmap,10.0f,0.0f,0xffffffff,false);					
			baseBorder(bitmap,1.0f,1.0f,0x40000000,true,-1);
			baseBorder(bitmap,4.0f,0.0f,0xffff00ff,false);					
			break;
		case 622:  //WHITE-GREY
			baseBorder(bitmap,7.0f,0.0f,0x40000000,true);
			baseBorder(bitmap,10.0f,0.0f,0xffffffff,false);					
			baseBorder(bitmap,1.0f,1.0f,0x40000000,true,-1);
			baseBorder(bitmap,4.0f,0.0f,0xff888888,false);					
			break;
		
		case 623:  //irregular WHITE to left	
			// Corner offsets tilt the quadrilateral: top-left at (0,2%), top-right 2% in from the
			// right, bottom-right 2% up from the bottom, bottom-left 2% in from the left. 624 and
			// 626 mirror this.
			irregularBorder(bitmap,0,2,2,0,0,2,2,0,0x40000000,4,true);
			irregularBorder(bitmap,0,2,2,0,0,2,2,0,0xffffffff,5,false);
			break;
		case 624:  //irregular WHITE to right	
			irregularBorder(bitmap,2,0,0,2,2,0,0,2,0x40000000,4,true);
			irregularBorder(bitmap,2,0,0,2,2,0,0,2,0xffffffff,5,false);
			break;
		case 625:  //irregular BLACK to left	
			irregularBorder(bitmap,0,2,2,0,0,2,2,0,0x40000000,4,true);
			irregularBorder(bitmap,0,2,2,0,0,2,2,0,0xff000000,5,false);
			break;
		case 626:  //irregular BLACK to right
			irregularBorder(bitmap,2,0,0,2,2,0,0,2,0x40000000,4,true);
			irregularBorder(bitmap,2,0,0,2,2,0,0,2,0xff000000,5,false);
			break;
			
		case 627:  //TRIPLE CLASSIC
			// Later, narrower strokes on quads with other corner offsets paint over the first wide
			// coloured stroke. Each colour stays visible as its own band.
			irregularBorder(bitmap,3,5,5,3,3,5,5,3,0x40000000,5,true);
			irregularBorder(bitmap,3,5,5,3,3,5,5,3,0xffff0000,8,false);
			irregularBorder(bitmap,4,3,3,4,4,3,3,4,0xffffffff,4,false);
			irregularBorder(bitmap,2,0,0,2,2,0,0,2,0xff0000ff,4,false);
			break;
		case 628:  //TRIPLE TRICOLOR
			irregularBorder(bitmap,3,5,5,3,3,5,5,3,0x40000000,5,true);
			irregularBorder(bitmap,3,5,5,3,3,5,5,3,0xffffff00,8,false);
			irregularBorder(bitmap,4,3,3,4,4,3,3,4,0xff00ff00,4,false);
			irregularBorder(bitmap,2,0,0,2,2,0,0,2,0xff0000ff,4,false);
			break;
		case 629:  //TRIPLE YELLOW-GREEN-RED
			irregularBorder(bitmap,3,5,5,3,3,5,5,3,0x40000000,5,true);
			irregularBorder(bitmap,3,5,5,3,3,5,5,3,0xffffff00,8,false);
			irregularBorder(bitmap,4,3,3,4,4,3,3,4,0xff00ff00,4,false);
			irregularBorder(bitmap,2,0,0,2,2,0,0,2,0xffff0000,4,false);
			break;
		case 630:  //TRIPLE GERMAN
			irregularBorder(bitmap,3,5,5,3,3,5,5,3,0x40000000,5,true);
			irregularBorder(bitmap,3,5,5,3,3,5,5,3,0xffff0000,8,false);
			irregularBorder(bitmap,4,3,3,4,4,3,3,4,0xffffff00,4,false);
			irregularBorder(bitmap,2,0,0,2,2,0,0,2,0xff000000,4,false);
			break;
		case 631:  //TRIPLE ITALIAN
			irregularBorder(bitmap,3,5,5,3,3,5,5,3,0x40000000,5,true);
			irregularBorder(bitmap,3,5,5,3,3,5,5,3,0xffff0000,8,false);
			irregularBorder(bitmap,4,3,3,4,4,3,3,4,0xffffffff,4,false);
			irregularBorder(bitmap,2,0,0,2,2,0,0,2,0xff00c000,4,false);
			break;
		case 632:  //TRIPLE ROMANIAN
			irregularBorder(bitmap,3,5,5,3,3,5,5,3,0x40000000,5,true);
			irregularBorder(bitmap,3,5,5,3,3,5,5,3,0xffff0000,8,false);
			irregularBorder(bitmap,4,3,3,4,4,3,3,4,0xffffff00,4,false);
			irregularBorder(bitmap,2,0,0,2,2,0,0,2,0xff0000ff,4,false);
			break;
		case 633:  //TRIPLE GREY
			// Cases 633–636 stack five layers: shadow, white base, then three tinted bands.
			irregularBorder(bitmap,3,5,5,3,3,5,5,3,0x40000000,5,true);
			irregularBorder(bitmap,3,5,5,3,3,5,5,3,0xffffffff,8,false);
			irregularBorder(bitmap,3,5,5,3,3,5,5,3,0xffc0c0c0,6,false);
			irregularBorder(bitmap,4,3,3,4,4,3,3,4,0xff909090,5,false);
			irregularBorder(bitmap,2,0,0,2,2,0,0,2,0xff606060,4,false);
			break;
		case 634:  //TRIPLE WARM
			irregularBorder(bitmap,3,5,5,3,3,5,5,3,0x40000000,5,true);
			irregularBorder(bitmap,3,5,5,3,3,5,5,3,0xffffffff,8,false);
			irregularBorder(bitmap,3,5,5,3,3,5,5,3,0xffffd0c0,6,false);
			irregularBorder(bitmap,4,3,3,4,4,3,3,4,0xffffa090,5,false);
			irregularBorder(bitmap,2,0,0,2,2,0,0,2,0xffff7060,4,false);
			break;
		case 635:  //TRIPLE GREEN
			irregularBorder(bitmap,3,5,5,3,3,5,5,3,0x40000000,5,true);
			irregularBorder(bitmap,3,5,5,3,3,5,5,3,0xffffffff,8,false);
			irregularBorder(bitmap,3,5,5,3,3,5,5,3,0xffc0ffd0,6,false);
			irregularBorder(bitmap,4,3,3,4,4,3,3,4,0xff80ef80,5,false);
			irregularBorder(bitmap,2,0,0,2,2,0,0,2,0xff30cf30,4,false);
			break;
		case 636:  //TRIPLE BLUE
			irregularBorder(bitmap,3,5,5,3,3,5,5,3,0x40000000,5,true);
			irregularBorder(bitmap,3,5,5,3,3,5,5,3,0xffffffff,8,false);
			irregularBorder(bitmap,3,5,5,3,3,5,5,3,0xffc0d0ff,6,false);
			irregularBorder(bitmap,4,3,3,4,4,3,3,4,0xff90a0ff,5,false);
			irregularBorder(bitmap,2,0,0,2,2,0,0,2,0xff6070ff,4,false);
			break;
		// The film borders draw only shapes and text, so they need no context.
		case 637:filmBorderH(bitmap);
			break;
		case 638:filmBorderV(bitmap);
			break;
		// Art codes 639–648 and texture codes 2001–2008 all decode a drawable and paste it with
		// artBorder.
		case 639:artBorder(bitmap,context,R.drawable.border_art1w);
			break;
		case 640:artBorder(bitmap,context,R.drawable.border_art1b);
			break;
		case 641:artBorder(bitmap,context,R.drawable.border_art2w);
			break;
		case 642:artBorder(bitmap,context,R.drawable.border_art2b);
			break;
		case 643:artBorder(bitmap,context,R.drawable.border_art3w);
			break;
		case 644:artBorder(bitmap,context,R.drawable.border_art3b);
			break;
		case 645:artBorder(bitmap,context,R.drawable.border_art4w);
			break;
		case 646:artBorder(bitmap,context,R.drawable.border_art4b);
			break;
		case 647:artBorder(bitmap,context,R.drawable.border_art5w);
			break;
		case 648:artBorder(bitmap,context,R.drawable.border_art5b);
			break;
		case 2001:artBorder(bitmap,context,R.drawable.tex25_grunge);
			break;
		case 2002:artBorder(bitmap,context,R.drawable.tex33_spots);
			break;
		case 2003:artBorder(bitmap,context,R.drawable.tex50_older_black);
			break;
		case 2004:artBorder(bitmap,context,R.drawable.tex50_older_white);
			break;
		case 2005:artBorder(bitmap,context,R.drawable.tex50_vintage);
			break;
		case 2006:artBorder(bitmap,context,R.drawable.tex75_paint);
			break;
		case 2007:artBorder(bitmap,context,R.drawable.tex_r_light);
			break;
		case 2008:artBorder(bitmap,context,R.drawable.tex_r_shade);
			break;
		default:
			break;
		}
		
		// Runs after any drawing, including unknown codes that draw nothing.
		if (Ptarea!=null) Ptarea.controlProgress("closeDialog","");
	}

	//Puts a border around the image; sizes are percentages of the shorter side
	public static void baseBorder(Bitmap bitmap,float width,float chamfer,int color,boolean blur) {
		// Offset 0 centres the stroke exactly on the bitmap edges.
		baseBorder(bitmap, width, chamfer, color, blur,0);
	}
	/**
	 * width, chamfer and offset are percentages of the shorter side. For 1200x900, width 5 gives a
	 * 45 px stroke and chamfer 6 a 54 px corner radius. A negative offset shrinks the rectangle
	 * inward.
	 */
	public static void baseBorder(Bitmap bitmap,float width,float chamfer,int color,boolean blur, int offset) {
		int w=bitmap.getWidth();
		int h=bitmap.getHeight();
		float s=Math.min(w,h);
		float bs=s*width/100.0f;
		float folg=s*offset/100.0f;
		float chams=s*chamfer/100.0f;
	    Canvas canvas = new Canvas(bitmap);
	    Paint paint=new Paint();
	    paint.setAntiAlias(true);
	    paint.setColor(color);
	    paint.setStrokeWidth(bs);
	    paint.setStyle(Paint.Style.STROKE);
	    if (blur) {
	        // The blur radius equals the stroke width, so the soft edge spreads about as far as
	        // the stroke is wide.
	        BlurMaskFilter blurMaskFilter=new BlurMaskFilter(bs,BlurMaskFilter.Blur.NORMAL);
	        paint.setMaskFilter(blurMaskFilter);
	    }
        // The rectangle grows by folg on every side, putting the stroke's centre line folg beyond
        // the image edge.
        RectF rect=new RectF(-folg,-folg,w+folg,h+folg);	   
        canvas.drawRoundRect(rect,chams,chams,paint);
	}

	/**
	 * Corner offsets are whole percentages of the shorter side. x1,y1 are measured from top-left,
	 * x2,y2 from top-right, x3,y3 from bottom-right and x4,y4 from bottom-left, each inward.
	 */
	public static void irregularBorder(Bitmap bitmap,int x1,int y1,int x2,int y2,
            																						  int x3,int y3,int x4,int y4,
            																						  int color,int width,boolean blur) {
	    int w=bitmap.getWidth();
	    int h=bitmap.getHeight();
	    // For 1000x800, s is 8 px, so width 5 gives a 40 px stroke.
	    float s=Math.min(w,h)/100.0f; //size of one unit
	    float bs=s*width;
	    Canvas canvas = new Canvas(bitmap);
	    Paint paint=new Paint();
	    paint.setAntiAlias(true);
	    paint.setColor(color);
	    paint.setStrokeWidth(bs);
	    paint.setStyle(Paint.Style.STROKE);
	    if (blur) {
	        BlurMaskFilter blurMaskFilter=new BlurMaskFilter(bs,BlurMaskFilter.Blur.NORMAL);
	        paint.setMaskFilter(blurMaskFilter);
	    }
	    // The four lines join corner to corner in clockwise order, closing the quadrilateral.
	    canvas.drawLine(0.0f+x1*s, 0.0f+y1*s, w-x2*s, 0.0f+y2*s,paint);
	    canvas.drawLine(w-x2*s, 0.0f+y2*s, w-x3*s, h-y3*s,paint);
	    canvas.drawLine(w-x3*s, h-y3*s,0.0f+x4*s, h-y4*s, paint);
	    canvas.drawLine(0.0f+x4*s, h-y4*s, 0.0f+x1*s, 0.0f+y1*s, paint);		   	
	}

	/**
	 * Draws a horizontal film strip frame: black bars top and bottom, thin bars at the sides, a
	 * row of rounded white holes in each bar, and a label.
	 */
	public static void filmBorderH(Bitmap bitmap) {
	    int w=bitmap.getWidth();
	    int h=bitmap.getHeight();
	    // Integer division. The shorter side must be at least 16 px; otherwise s is 0 and w/(2*s)
	    // below throws ArithmeticException.
	    int s=Math.min(w,h)/16; //size of one unit
	    Canvas canvas = new Canvas(bitmap);
	    Paint paint=new Paint();
	    paint.setAntiAlias(true);
	    paint.setColor(0xff000000);
	    // Top and bottom bars are 2s high and hold the holes; side bars are s/2 wide.
	    Rect rect=new Rect(0,0,w,2*s);	   
	    canvas.drawRect(rect,paint);
	    rect=new Rect(0,h-2*s,w,h);	   
	    canvas.drawRect(rect,paint);
	    paint.setColor(0xff000000);
	    rect=new Rect(0,0,s/2,h);	   
	    canvas.drawRect(rect,paint);
	    rect=new Rect(w-s/2,0,w,h);	   
	    canvas.drawRect(rect,paint);
	    // Each hole takes s and each gap s, so a row of loops holes spans loops*2*s-s. resto
	    // splits the leftover evenly between both ends. For 1600x1000: s=62, loops=12, row width
	    // 1426, resto 87, so holes start at x=87 and the last ends at 1513.
	    int loops=w/(2*s);
	    int resto=(w-((loops*2*s)-s))/2;
	    paint.setColor(0xffffffff);
	    RectF rectf;
	    for (int i=0;i<loops;i++) {
	    	// Holes are s square, inset 6s/10 from the outer edge. With s=62 that is y 37 to 99 at
	    	// the top.
	    	rectf=new RectF(i*2*s+resto,6*s/10,i*2*s+s+resto,s+6*s/10);
	    	// s/5 divides as int before becoming float, so r is a whole number of pixels.
	    	float r=s/5;
	    	canvas.drawRoundRect(rectf,r,r,paint);
	    	rectf=new RectF(i*2*s+resto,h-s-6*s/10,i*2*s+s+resto,h-6*s/10);
	    	r=s/5;
	    	canvas.drawRoundRect(rectf,r,r,paint);

	    }
	    TextPaint textPaint=new TextPaint();
	    textPaint.setAntiAlias(true);
	    Typeface tipoLetra=Typeface.create(Typeface.SANS_SERIF,Typeface.NORMAL);
	    textPaint.setTypeface(tipoLetra);
	    // Integer maths, so s=62 gives 24 px text.
	    textPaint.setTextSize(4*s/10);
	    textPaint.setColor(0xffffc000);
	    // The label baseline sits 4s/10 above the bottom. It starts 14s/10 after resto, in the gap
	    // between the first two bottom holes: x=173 for s=62.
	    canvas.drawText("2A",resto+14*s/10,h-4*s/10,textPaint);
	}

	/**
	 * Same layout as filmBorderH with axes swapped: bars left and right hold the holes, and thin
	 * bars run along top and bottom.
	 */
	public static void filmBorderV(Bitmap bitmap) {
	    int w=bitmap.getWidth();
	    int h=bitmap.getHeight();
	    // Shorter side below 16 px makes s 0 and h/(2*s) below throws ArithmeticException.
	    int s=Math.min(w,h)/16; //size of one unit
	    Canvas canvas = new Canvas(bitmap);
	    Paint paint=new Paint();
	    paint.setAntiAlias(true);
	    paint.setColor(0xff000000);
	    Rect rect=new Rect(0,0,2*s,h);	   
	    canvas.drawRect(rect,paint);
	    rect=new Rect(w-2*s,0,w,h);	   
	    canvas.drawRect(rect,paint);
	    paint.setColor(0xff000000);
	    rect=new Rect(0,0,w,s/2);	   
	    canvas.drawRect(rect,paint);
	    rect=new Rect(0,h-s/2,w,h);	   
	    canvas.drawRect(rect,paint);
	    // Same centring as the horizontal strip, but along the height.
	    int loops=h/(2*s);
	    int resto=(h-((loops*2*s)-s))/2;
	    paint.setColor(0xffffffff);
	    RectF rectf;
	    for (int i=0;i<loops;i++) {
	    	rectf=new RectF(6*s/10,i*2*s+resto,6*s/10+s,i*2*s+s+resto);
	    	float r=s/5;
	    	canvas.drawRoundRect(rectf,r,r,paint);
	    	rectf=new RectF(w-s-6*s/10,i*2*s+resto,w-6*s/10,i*2*s+s+resto);
	    	r=s/5;
	    	canvas.drawRoundRect(rectf,r,r,paint);
	    }
	    TextPaint textPaint=new TextPaint();
	    textPaint.setAntiAlias(true);
	    Typeface tipoLetra=Typeface.create(Typeface.SANS_SERIF,Typeface.NORMAL);
	    textPaint.setTypeface(tipoLetra);
	    textPaint.setTextSize(4*s/10);
	    textPaint.setColor(0xffffc000);
	    // The label sits in the right bar, with its baseline 16s/10 below resto, between the first
	    // two holes.
	    canvas.drawText("2A",w-7*s/10,resto+16*s/10,textPaint);
	}

	/**
	 * Decodes the drawable at the density-scaled size BitmapFactory picks. It passes the result as
	 * the first argument of Images.pasteBitmap, with the photo as the second.
	 */
	public static void artBorder(Bitmap bitmap,Context context, int resourceId) {
	    Bitmap b;
	    b=BitmapFactory.decodeResource(context.getResources(),
	                                                                                                     resourceId);
	    Images.pasteBitmap(b,bitmap);
	}
}
