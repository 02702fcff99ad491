/*
 * Runs a photo editor that loads one picture and gives it an old-photo look: one colour filter,
 * any textures switched on, and one border, saved or shared as a JPEG. gotoScreen moves between a
 * picture-choosing screen and an editing screen. It inflates menu items into mMenu, so the app
 * starts from onCreateOptionsMenu rather than onCreate. A picture from the gallery, the camera or
 * a share intent is first copied into the temp directory, and its path is kept in originalFname.
 * loadOriginalPicture then decodes it into bigBmp and a screen-sized miniBmp, and aplicarTodo
 * renders the current choices on a copy of the small one and then of the big one. Ads, analytics
 * events and the SharedPreferences "config" and "state" stores follow the same lifecycle
 * callbacks.
 */
package com.oblazo.oldphoto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Silences lint's API-level warnings for the whole class; several newer-platform calls are instead
 * guarded by SDK_INT checks, as in browseGallery, takePicture and shareBitmap.
 */
@SuppressLint("NewApi")

public class MainActivity
extends AppCompatActivity {

    /**
     * When true, ads and analytics are skipped, debug toasts are shown, and cerrarFinalmente keeps
     * Files.baseDir() instead of deleting it.
     */
    boolean _DESARROLLO = false;

    boolean _FORCE_STORE = true;  //Cambiar a false para desactivar la forzada
    /**
     * detectStore copies this into store as its last step whenever _FORCE_STORE is true, so the
     * installer check then only affects installerId.
     */
    int _FORCED_STORE = STORE_GOOGLE;

    /**
     * Store codes held in store; detectStore only ever assigns STORE_GOOGLE or STORE_AMAZON from
     * the installer, and onDestroy branches on those two.
     */
    static final int STORE_UNKNOWN = 0;
    static final int STORE_GOOGLE = 1;
    static final int STORE_AMAZON = 2;
    static final int STORE_NOKIA = 3;

    /**
     * Set to this activity in onCreate and used by click listeners, dialogs and background tasks
     * that need a Context outside the activity's own methods.
     */
    static Context ctx;
	Menu mMenu;
	private AdView adView;
	/**
	 * Banner ad unit passed to the AdView built in genBanner.
	 */
	static final String ADD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    int store = STORE_GOOGLE;
    /**
     * Installer package name from the package manager; detectStore turns a null or empty value
     * into the text "null" before it is sent as an analytics label.
     */
    String installerId = null;
	
	/**
	 * While true, genBanner, initInterstitial and showInterstitial return at once, so no ad is
	 * built, loaded or shown.
	 */
	boolean isPremium = false;
	
	static final int REQ_CODE_PURCHASE = 1001;
	

	// FLUJO DE LA APP
    static final int SCREEN_SELECT_PIC = 1; // Seleccionar imagen de partida
    static final int SCREEN_EDIT_PIC =   2; // Pantalla principal con la imagen

    /**
     * Read by the Back key and the home button to choose between returning to the selection screen
     * and closing the app.
     */
    int screen = SCREEN_SELECT_PIC;

    
    
    // DATOS PERDIDOS AL ROTAR LA PANTALLA
    String originalFname = ""; // Imagen original a editar
    String filtersOnList  = "1003"; //Sepia
    String bordersOnList  = "611"; //OldPhoto
    /**
     * Comma-separated button ids handed to each menu's setActiveList when its menus are first
     * built; the textures list may name several because that menu is multiActive, while filters
     * and borders keep one active id.
     */
    String texturesOnList = "2001,2008";
    
    // DATOS DE CONFIGURACION
    int outputResolution = DialogoAjustes.RES_S;    //Resolución máxima de salida
    /**
     * When true the border is drawn first, so the filter and textures are painted over it; when
     * false it is drawn last, over everything else.
     */
    boolean applyBorderBefore = false; //Aplicar el borde antes de las texturas
    /**
     * JPEG quality from 0 to 100, used both by saveBitmap and shareBitmap.
     */
    int jpgQuality = 95;

    /**
     * Filter ids serve as button ids in the filter menu and as switch keys in the renderers;
     * filterName maps each to its label. Only some of them get a button in createMenuFilters.
     */
    static final int FILTER_Grey = 1002;
	static final int FILTER_Sepia = 1003;
	static final int FILTER_RadialGrey = 1011;
	static final int FILTER_RadialSepia = 1012;
	static final int FILTER_RadialContrastDown = 1016;
	static final int FILTER_RadialContrastDown2 = 1017;
	static final int FILTER_RadialGrey2 = 1025;  //Blanco y negro Centro opc
	static final int FILTER_RadialSepia2 = 1026;  //Sepia Centro opc
	static final int FILTER_Old = 1027;
	static final int FILTER_Old2 = 1028;
	static final int FILTER_Old3 = 1029;
	static final int FILTER_Old4 = 1030;
	static final int FILTER_FILM = 1034;
	static final int FILTER_Vintage1 = 1035;
	static final int FILTER_Vintage2 = 1036;
	static final int FILTER_Vintage3 = 1037;
	static final int FILTER_Vintage4 = 1038;
	static final int FILTER_Vintage5 = 1039;
	static final int FILTER_Old5 = 1041;
	static final int FILTER_Old6 = 1042;
	static final int FILTER_NONE = 1100;

	
	/**
	 * Frames of the edit layout, looked up again in gotoScreen each time the edit screen is built:
	 * topFrame holds the banner, midFrame the photo, the three option frames are swapped by the
	 * tabs and loProgressFrame shows the render bar.
	 */
	FrameLayout topFrame;
	FrameLayout midFrame;
	FrameLayout loFiltersFrame;
	FrameLayout loTexturesFrame;
	FrameLayout loBordersFrame;
	FrameLayout loProgressFrame;
	TextView loStatusTxt;
	/**
	 * Tab order 0, 1, 2 matches the frame order in onTouchTab: filters, textures, borders.
	 */
	TextView[] loTabs = new TextView[3];
	LinearLayout loTakePicture;
	LinearLayout loBrowseGallery;
	

	/**
	 * Set to null by every gotoScreen call and created by createImageView once a render finishes;
	 * save and share do nothing while it is null.
	 */
	MyImageView photoView;
	
	/**
	 * gotoScreen sets this back to false so a new edit screen builds fresh menus in its new
	 * frames; a reload on the same screen keeps the menus and their current choices.
	 */
	boolean menusYaCreados;  //Se pone a true tras crear los menús.
	
	/**
	 * Button, text and margin sizes in pixels, all derived from fullScrMinWH in
	 * createPhotoViewAndOptions.
	 */
	int botSize;
	int txtSize;
	int padding;
	int tMargin; //Margen en los extremos horizontales.
	int bMargin; //Margen inferior
	/**
	 * Pixel gap put between consecutive filter buttons.
	 */
	int esp = 2;

	
	MenuH menuFilters;
	MenuH menuTextures;
	MenuH menuBorders;
	
	/**
	 * Display size in pixels from CalculaTamanoPantalla; fullScrMinWH bounds miniBmp and the
	 * button sizes, and fullScrW scales the progress bar.
	 */
	int fullScrW;
	int fullScrH;
	int fullScrMinWH;
	
	int tCol; //Color texto activo
	int bCol; //Color de fondo botones

	/**
	 * Decoded picture at output resolution and its screen-sized copy; renders always work on
	 * copies, so both stay the unfiltered source for the next render.
	 */
	Bitmap bigBmp;
	Bitmap miniBmp;

	/**
	 * The running filter-thumbnail task, kept so createMenuFilters can cancel it before starting
	 * another.
	 */
	BackgroundTask bgTaskFilters;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		    // Only the first event of a held Back key acts; repeats still reach the return below
		    // and are consumed without effect.
		    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
		    	if (screen != SCREEN_SELECT_PIC) {
		    		// The true argument lets gotoScreen show an interstitial first, in which case
		    		// the screen change happens in the ad's onAdClosed.
		    		gotoScreen(SCREEN_SELECT_PIC,true);
		    	}
		    	else {
		    		// Deletes temporary files and saves config before finishing the activity.
		    		cerrarFinalmente();
		    	}
		    }
		    else if (keyCode == KeyEvent.KEYCODE_MENU) {
		        if (event.getRepeatCount() == 0) {
		        }
		    }
		    // Back and menu are reported as handled; other keys, such as volume, go on to the
		    // system.
		    return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU || super.onKeyDown(keyCode, event); // demás teclas
	}


	
	/**
	 * Only sets up the window, orientation, saved state, config and store here; the screens are
	 * built later in onCreateOptionsMenu, once a menu exists to inflate into.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned first because the listeners, dialogs and background tasks built later use ctx
		// instead of this.
		ctx = this;
		
		// MOSTRAR EL BOTÓN DE SALIR EN LA BARRA SUPERIOR
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// With false, the requested orientation is pinned to whatever orientation the activity
		// starts in.
		updateOrientationConfiguration(false);
		// Shows the selection layout before the menu exists; gotoScreen sets a layout again once
		// the menu is ready.
		setContentView(R.layout.activity_main);
		
		//SI ES UNA ROTACIÓN
        savedInstance = savedInstanceState != null;
        // A rebuilt activity can get the camera's result before its menu exists, so the saved
        // state is read here rather than in restoreApp.
        if (savedInstance) loadState();

        //CARGA LA CONFIGURACIÓN
		loadConfig();

		//DETECTA EN QUÉ STORE ESTA INSTALADA
        detectStore();

    }

    /**
     * Doubles as the app's start point, because gotoScreen calls removeGroup and inflate on mMenu
     * and so cannot run before this callback.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Must be stored before restoreApp or initApp, which reach gotoScreen and use mMenu.
    	mMenu = menu;

		// savedInstance is true only after onCreate saw a saved bundle, and restoreApp clears it,
		// so a later menu rebuild takes the fresh-start branch.
		if (savedInstance) {
	        restoreApp();
		}
		else {
		    // Runs before initApp so that a shared image already sits in originalFname and initApp
		    // opens the edit screen with it.
		    checkStartFromACTION_SEND();
			initApp();
            enviarEventoAnalytics("info", "installerId", installerId, store);
			//Generamos un evento por cada inicio de la app.
			launch_count = ControlVersionRateShare.app_launched(ctx);
			// Sends the launch count as the event value; any exception from the analytics call is
			// ignored.
			try {
				enviarEventoAnalytics("stats", "onStart", "launch_count", launch_count);
			} catch (Exception e) {
			}
		}

        // Runs on every menu creation, and each call builds and loads a new interstitial.
        initInterstitial();
        
		// Returning true lets the menu be displayed.
		return true;
	}

    ///////////////////////////////////////
    // En la llamda desde el menú o desde el boton de salir superior.
    ///////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

	    // Both the toolbar items here and the image buttons set up in gotoScreen send the same
	    // analytics events and call the same save, share and settings methods.
	    int id = item.getItemId();

        switch (id) {
            case android.R.id.home: //El boton de salir que está siempre arriba a la izquierda.
                // Same rule as the Back key in onKeyDown: close from the selection screen,
                // otherwise go back to it and allow an interstitial.
                if (screen == SCREEN_SELECT_PIC) {
                    cerrarFinalmente();
                } else {
                    gotoScreen(SCREEN_SELECT_PIC, true);
                }
                return true;
            case R.id.mItemSave:
                enviarEventoAnalytics("ui_action", "onTouch", "Save", 1);
                //Guardar
                saveBitmap();
                return true;
            case R.id.mItemShare:
                enviarEventoAnalytics("ui_action", "onTouch", "Share", 1);
                //Compartir en redes sociales
                shareBitmap();
                return true;
            case R.id.mItemSettings:
                enviarEventoAnalytics("ui_action", "onTouch", "Settings", 1);
                //Settings
                showSettingsDialog();
                return true;
        }

        // Items not handled above are passed to the superclass.
        return super.onOptionsItemSelected(item);

    }






	//Detecta si se ha lanzado esta app desde la opción de compartir imagen de otra App
    void checkStartFromACTION_SEND() {

        String imageUrl = "";

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                if (imageUri != null) {
                    imageUrl = imageUri.toString();
                }
            }
        }

        if (imageUrl.equals("")) return;

        // A file: URI pointing into this app's own data directory is ignored, so originalFname
        // stays as it was.
        if (isPrivateFileUri(Uri.parse(imageUrl))) return;

        // Fixed name in the temp directory, so each shared image overwrites the previous copy.
        String temp = Files.tempDir() + "/intentfile";

        // try-with-resources closes both streams even when the copy throws; the loop copies
        // 1024-byte chunks until read returns 0 or -1.
        try (InputStream input = ctx.getContentResolver().openInputStream(Uri.parse(imageUrl));
             OutputStream output = new FileOutputStream(new File(temp))) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }
            input.close();
            output.close();
            // Set only after the whole copy has succeeded.
            originalFname = temp;
        } catch (Exception e) {
            // Any failure leaves originalFname empty, so initApp opens the selection screen
            // instead.
            originalFname = "";
        }
    }

    // Indica si la URI es un fichero dentro del directorio de datos de la app
    private boolean isPrivateFileUri(Uri uri) {
        // Only file: URIs can count as private; content: and other schemes return false here.
        if (!"file".equalsIgnoreCase(uri.getScheme())) return false;
        try {
            // Canonical paths resolve ".." segments and symbolic links, so a path such as
            // dataDir/../x is compared by where it really points.
            String path = new File(uri.getPath()).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            // The separator suffix stops a sibling with a longer name from matching: with dataDir
            // "/data/app", the path "/data/app2/x" is not private, but "/data/app/x" is.
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (Exception e) {
            // A path that cannot be resolved is treated as private, so the shared file is skipped.
            return true;
        }
    }

	void defaultBanner() {
        // Clears topFrame, dropping whatever the previous screen put there.
        topFrame.removeAllViews();
	}
	
	void genBanner () {
		// Premium users get an empty banner area, since defaultBanner below is not reached either.
		if (isPremium) return;
		
		defaultBanner();

		// The banner view is created at most once per activity; a later edit screen gets it back.
		if (adView != null) {
			((ViewGroup) adView.getParent()).removeView(adView);
			// Moves the existing banner from the frame of the previous edit screen into the new
			// topFrame; its parent is the old frame discarded by setContentView.
			topFrame.addView(adView);
		}
		// Stops after re-attaching an existing banner, and in development or premium mode, so only
		// the first call on a normal build creates one.
		if (_DESARROLLO || isPremium || adView != null) return;

                // The new banner gets the unit id and a fixed banner size before it is added to
                // the frame and asked to load.
                adView = new AdView(this);
                adView.setAdUnitId(ADD_UNIT_ID);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        // Opening the ad is logged as an "ad_clicked" event for the banner.
                        enviarEventoAnalytics("stats", "ad_clicked", "banner", 1);
                    }
                });
                topFrame.addView(adView);
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                adView.loadAd(adRequest);
	}

    static final String MY_INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private InterstitialAd interstitial;
    /**
     * Incremented by showInterstitial each time an ad is shown.
     */
    private int interstitialCount = 0;
	

	/**
	 * Replaces any earlier interstitial with a newly loaded one; in development or premium mode
	 * the field is left as it was.
	 */
	void initInterstitial () {
		if (_DESARROLLO || isPremium) return;

		interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId(MY_INTERSTITIAL_UNIT_ID);
	    
	    interstitial.setAdListener(new AdListener() {
	      
			@Override
			public void onAdClosed() {
				// Completes the navigation that showInterstitial interrupted in gotoScreen: after
				// the ad closes, the selection screen is opened without trying a second ad.
				gotoScreen(SCREEN_SELECT_PIC,false);
	      }
	      
	      @Override
	      public void onAdOpened() {
              enviarEventoAnalytics("stats", "ad_clicked", "interstitial", 1);
	      }
	    });
	    
	    // Create ad request.
	    AdRequest adRequest = new AdRequest.Builder()
	            .build();

	    // Begin loading your interstitial.
	    interstitial.loadAd(adRequest);
	}

	
	/**
	 * Returns true only when an ad was actually shown; gotoScreen then returns early and relies on
	 * onAdClosed to change the screen.
	 */
	public boolean showInterstitial () {
		if (_DESARROLLO || isPremium) return false;

		// An ad that is still loading or failed to load returns false, so gotoScreen changes the
		// screen at once.
		if (interstitial.isLoaded()) {
			interstitial.show();
			interstitialCount++;
			return true;
		}
		else {
			return false;
		}
	}

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
		saveState();
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();  // Always call the superclass method first
    }


	
	@Override
	public void onPause() {
		// The banner is paused and resumed together with the activity when one exists.
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
	}
	
	@Override
	public void onDestroy() {
		// The banner is destroyed before the superclass call.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
		
    	try {
			if (store == STORE_GOOGLE) {
			}
            else if (store == STORE_AMAZON) {
			}
		} catch (Exception e) {
		}
	}
	


    /**
     * Forwards one event to OblaZoApplication.trackEvent; callers pass 1 as the value for taps and
     * a count for statistics.
     */
    void enviarEventoAnalytics  (String category, String action, String label, long value) {
        // Events are neither sent in development builds nor when the application is not
        // OblaZoApplication; the cast failure is swallowed.
        if (_DESARROLLO) return;
        try {
            OblaZoApplication application = (OblaZoApplication) getApplication();
            application.trackEvent(category, action, label, value);
        } catch (Exception e) {
        }
    }

    /**
     * Number of launches returned by ControlVersionRateShare.app_launched, sent as an analytics
     * value.
     */
    long launch_count;

    void initApp () {

	    // Screen metrics must be known before gotoScreen, because the edit screen sizes miniBmp
	    // and the buttons from fullScrMinWH.
	    CalculaTamanoPantalla();
	    // Read again here as well as in onCreate; both only refresh consentGiven.
	    loadConfig();
	    	    
		// An empty path means no picture arrived from a share, the gallery or the camera, so the
		// selection screen opens.
		if (originalFname.equals("")) {
			gotoScreen(SCREEN_SELECT_PIC,false);
		}
		else {
			gotoScreen(SCREEN_EDIT_PIC,false);
		}
	}
 

    void restoreApp () {
        // Cleared first so that later calls to onCreateOptionsMenu take the fresh-start branch.
        savedInstance = false;
        // After a rebuild, a picture returned by the gallery or camera has already set
        // originalFname in its handler before that handler's gotoScreen call, so initApp opens the
        // edit screen with it.
        initApp();
    }

	
	void loadConfig () {
		try {
			// Only consentGiven is kept in "config"; a missing key keeps the field's current
			// value.
			SharedPreferences config = getSharedPreferences("config", Context.MODE_PRIVATE);
            consentGiven = config.getBoolean("consentGiven", consentGiven);
		} catch (Exception e) {}
	}
	
	/**
	 * Config is written from cerrarFinalmente and from the About dialog's buttons.
	 */
	void saveConfig () {
		try {
			// commit writes synchronously, so the value is on disk before cerrarFinalmente calls
			// finish.
			SharedPreferences config = getSharedPreferences("config", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = config.edit();
            editor.putBoolean("consentGiven", consentGiven);
			editor.commit();
		} catch (Exception e) {
        }
	}

    /**
     * Persisted under "consentGiven" in the "config" preferences by saveConfig and loadConfig.
     */
    boolean consentGiven = false;

    boolean waitingExternalPicture = false; //Se pone a true mientras se elige un fichero de la galería, o se toma una foto de la camara.


    /**
     * True from an onCreate that received a saved bundle until restoreApp clears it.
     */
    boolean savedInstance = false;

    /**
     * Restores the fields needed to finish a camera or gallery round trip after the activity was
     * rebuilt; each missing key keeps the field's current value.
     */
    void loadState () {
        try {
            SharedPreferences config = getSharedPreferences("state", Context.MODE_PRIVATE);
            waitingExternalPicture = config.getBoolean("waitingExternalPicture", waitingExternalPicture);
            takenPicturePath = config.getString("takenPicturePath", takenPicturePath);
            lastImageId = config.getInt("lastImageId", lastImageId);
        } catch (Exception e) {}
    }

    /**
     * Writes the same three fields loadState reads, in the "state" preferences file.
     */
    void saveState () {
        try {
            SharedPreferences config = getSharedPreferences("state", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = config.edit();
            editor.putBoolean("waitingExternalPicture", waitingExternalPicture);
            editor.putString("takenPicturePath", takenPicturePath);
            editor.putInt("lastImageId", lastImageId);
            editor.commit();
        } catch (Exception e) {
        }
    }
	
	/**
	 * Activity-result codes; their values overlap the permission codes further down, which is
	 * harmless because results and permission answers arrive through different callbacks.
	 */
	static final int REQ_CODE_LOAD_PICTURE_KITKAT = 1;

    static final int REQ_CODE_SHARE_PICTURE = 2;
    static final int REQ_CODE_TAKE_PICTURE = 3;


    Intent mData = null;

    int mRequestCode;

    String toastLog = "";



    String takenPicturePath; // Ruta de la foto tomada con la cámara
	int lastImageId; // Identificador de la última imagen tomada de la galería
    

	/**
	 * Only RESULT_OK reaches the handlers; a cancelled pick or photo returns here with no further
	 * action.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (_DESARROLLO) Toast("onActivityResult");

        if (_DESARROLLO) {
            String toastLog = "resultCode=" + resultCode + ", requestCode=" + requestCode;
            Toast(toastLog);
        }

        if (resultCode == RESULT_OK) {
            handleActivityResult(requestCode,data);
        }
	}

    /**
     * Each picture handler clears waitingExternalPicture after running, including when the handler
     * caught an error inside.
     */
    void handleActivityResult (int requestCode, Intent data) {
        switch (requestCode) {
            case REQ_CODE_LOAD_PICTURE_KITKAT:
                handleBrowsedPicture(data);
                waitingExternalPicture = false;
                break;
            case REQ_CODE_SHARE_PICTURE:
                Toast(getString(R.string.shared_ok));
                break;
            case REQ_CODE_TAKE_PICTURE:
                handleTakenPicture(data);
                waitingExternalPicture = false;
                break;
        }
    }

    /**
     * The picked content is copied to a temp file, so decoding later works on a plain path; a null
     * intent or unreadable URI ends in the catch with the screen unchanged.
     */
    void handleBrowsedPicture (Intent data) {
        try {
            Uri uriFullImage = data.getData();
            String copiaTemp = Files.tempDir() + "/input" + Files.tempExt;
            InputStream is = getContentResolver().openInputStream(uriFullImage);
            Files.copyStreamToFile(is,copiaTemp);
            if (_DESARROLLO) Toast("URI:" + uriFullImage.toString());
            if (_DESARROLLO) Toast("copiaTemp:" + copiaTemp);
            originalFname = copiaTemp;
            gotoScreen(SCREEN_EDIT_PIC,false);
        } catch (Exception e) {
        }
    }

    /**
     * The intent is not read; the photo is taken from takenPicturePath, the file chosen before the
     * camera was started.
     */
    void handleTakenPicture (Intent data) {
        try {
            if (_DESARROLLO) Toast("takenPicturePath=" +takenPicturePath);

            String temp = Files.tempDir() + "/taken" + Files.tempExt;
            // The working copy is made first because the branch below may delete takenPicturePath.
            Files.copy(takenPicturePath,temp);

            // Bucaremos la última imágen de memoria interna a ver si la cámara
            // ya se ha guardado; en cuyo caso borramos esta copia. En caso
            // contrario añadimos la imagen a la galería.
            boolean duplicada = Camera.checkDuplicatedImages(this, lastImageId,takenPicturePath);

            if (duplicada) {
                if (_DESARROLLO) Toast("La app de cámara ya guardó una copia en la galería");
                Files.deleteFile(takenPicturePath);
            }
            else {
                Camera.galleryAddPic(this,takenPicturePath);
            }
            // The edit screen works on the temp copy, so the original can be deleted or handed to
            // the gallery above.
            originalFname = temp;
            gotoScreen(SCREEN_EDIT_PIC,false);
        } catch (Exception e) {
        }
    }

	/**
	 * Short toast shown on this activity.
	 */
	void Toast(String msg) {   
	    Toast tmensaje =
	     Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT);
	    tmensaje.show(); 
	}

	/**
	 * Modal message with a single OK button that only dismisses it.
	 */
	void alert (String msg) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(msg);
	    builder.setNeutralButton("OK", null); 
	    AlertDialog dialogo = builder.create();
	    dialogo.show();    
	}
	

	/**
	 * Rebuilds the whole layout and menu for the chosen screen; with attemptInterstitial true, a
	 * shown ad defers the change to onAdClosed.
	 */
	void gotoScreen(int newScreen, boolean attemptInterstitial) {

        if (attemptInterstitial) {
            if (showInterstitial()) return;
        }


        screen = newScreen;
		
		if (_DESARROLLO) Toast("screen " +screen);
		
		// setContentView below discards the old views, so the menus and photo view must be rebuilt
		// for the new layout.
		menusYaCreados = false;
		
		photoView = null;
		switch (screen) {
		
		case SCREEN_SELECT_PIC: 
			// Rebuilds the selection layout and attaches fresh listeners to its buttons.
			setContentView(R.layout.activity_main);

            // Items inflated without a group have group id 0, so this drops the previous screen's
            // items before inflating this screen's menu.
            mMenu.removeGroup(0);
            getMenuInflater().inflate(R.menu.activity_main, mMenu);

            FrameLayout fondo = (FrameLayout) findViewById(R.id.backgroundFrame);

            loBrowseGallery = (LinearLayout) findViewById(R.id.loBrowseGallery);
            loBrowseGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enviarEventoAnalytics("ui_action", "onTouch", "BrowseGallery", 1);
                    browseGallery();
                }
            });

            loTakePicture =     (LinearLayout) findViewById(R.id.loTakePicture);
            loTakePicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enviarEventoAnalytics("ui_action", "onTouch", "TakePicture", 1);
                    takePicture();
                }
            });

            loAbout = (ImageView) findViewById(R.id.loAbout);
            loAbout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enviarEventoAnalytics("ui_action", "onTouch", "About", 1);
                    // Uses ctx, since inside the listener this refers to the listener object.
                    About.showAboutDialog(ctx);
                }
            });

            loRateApp = (ImageView) findViewById(R.id.loRateApp);
            loRateApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enviarEventoAnalytics("ui_action", "onTouch", "RateApp", 1);
                    ControlVersionRateShare.initRateIntent(ctx);
                }
            });

            loShareApp = (ImageView) findViewById(R.id.loShareApp);
            loShareApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enviarEventoAnalytics("ui_action", "onTouch", "ShareApp", 1);
                    ControlVersionRateShare.initShareIntent(ctx);
                }
            });
			
			break;
			
		case SCREEN_EDIT_PIC: 
			// The edit layout is inflated again on every visit, so every view field below is
			// looked up afresh.
			setContentView(R.layout.edit_screen);

            mMenu.removeGroup(0);
            getMenuInflater().inflate(R.menu.menu_main, mMenu);

            topFrame = (FrameLayout) findViewById(R.id.topFrame);
			// topFrame must be bound first, as genBanner clears it and adds the banner into it.
			genBanner();

			
			midFrame = (FrameLayout) findViewById(R.id.midFrame);


            loTabs[0] = (TextView) findViewById(R.id.loTabColorBase);
            loTabs[1] = (TextView) findViewById(R.id.loTabTexture);
            loTabs[2] = (TextView) findViewById(R.id.loTabBorder);


            //Poner los listener de las pestañas para cambiar de vistas.
            for(int i=0;i<3;i++) {
                // The listener needs a final copy of the tab index; the loop variable itself
                // cannot be captured.
                final int TAB=i;
                loTabs[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onTouchTab(TAB);
                    }
                });
            }
			
			// Bound before loadOriginalPicture, whose completion builds the menus inside these
			// frames.
			loFiltersFrame = (FrameLayout) findViewById(R.id.loFiltersFrame);
			loTexturesFrame = (FrameLayout) findViewById(R.id.loTexturesFrame);
			loBordersFrame = (FrameLayout) findViewById(R.id.loBordersFrame);
			loProgressFrame = (FrameLayout) findViewById(R.id.loProgressFrame);
            loStatusTxt = (TextView)findViewById(R.id.loStatusTxt);

            loSave =   (ImageView) findViewById(R.id.loSave);
            loSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enviarEventoAnalytics("ui_action", "onTouch", "Save", 1);
                    saveBitmap();
                }
            });

            loShare =   (ImageView) findViewById(R.id.loShare);
            loShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enviarEventoAnalytics("ui_action", "onTouch", "Share", 1);
                    shareBitmap();
                }
            });

            loSettings =   (ImageView) findViewById(R.id.loSettings);
            loSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enviarEventoAnalytics("ui_action", "onTouch", "Settings", 1);
                    showSettingsDialog();
                }
            });


            // Decoding runs in the background, so onTouchTab below shows the filter frame while
            // the picture is still loading.
            loadOriginalPicture(); //Dispara la creación de la imagen y las opciones

            onTouchTab(0);
			
			break;
		}
	}

    /**
     * Builds the settings dialog as an anonymous DialogoAjustes subclass; its alSalir callback
     * compares the dialog's border-order and resolution fields with this activity's own values.
     */
    void showSettingsDialog () {
        // Al cerrar el diálogo se recarga la imagen si cambió algún ajuste.
        DialogoAjustes d = new DialogoAjustes(ctx) {
            @Override
            void alSalir() {
                // Only a change to border order or output resolution needs a reload; when neither
                // changed, nothing is re-rendered.
                boolean recargar =
                        MainActivity.this.applyBorderBefore != d_loApplyBorderBefore ||
                                MainActivity.this.outputResolution != d_outputResolution;

                if (recargar) {
                    MainActivity.this.applyBorderBefore = d_loApplyBorderBefore;
                    MainActivity.this.outputResolution = d_outputResolution;
                    // Re-decodes from the file, because a new resolution needs a new bigBmp; the
                    // existing menus and their choices are kept, since menusYaCreados is still
                    // true.
                    MainActivity.this.loadOriginalPicture();
                }
            }
        };
    }

    ImageView loRateApp;
    ImageView loAbout;
    ImageView loShareApp;
    ImageView loSettings;
    ImageView loShare;
    ImageView loSave;

	/**
	 * Colours the chosen tab and shows only its frame; an index outside 0 to 2 leaves every frame
	 * hidden.
	 */
	void onTouchTab(int TAB) {
        //Marca la pestaña activa y muestra solo su marco.

	    int bCol_p = getResources().getColor(R.color.pestana_activa);
        int bCol_s = getResources().getColor(R.color.pestana_inactiva);
        FrameLayout[] loFrames = new FrameLayout[3];
        loFrames[0] = loFiltersFrame;
        loFrames[1] = loTexturesFrame;
        loFrames[2] = loBordersFrame;
        for (int i=0;i<3;i++) {
            if (i == TAB) {
                loTabs[i].setBackgroundColor(bCol_p);
                loFrames[i].setVisibility(View.VISIBLE);
            }
            else {
                loTabs[i].setBackgroundColor(bCol_s);
                loFrames[i].setVisibility(View.GONE);
            }
        }
	}

    /**
     * Permission request codes matched in onRequestPermissionsResult; each resumes the action that
     * asked for it.
     */
    private static final int PERM__PICK_FROM_GALLERY = 1;
    private static final int PERM__TAKE_PICTURE = 2;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case PERM__PICK_FROM_GALLERY: {
                // Entry 0 is READ_EXTERNAL_STORAGE, the first permission requested in
                // browseGallery.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    browseGallery_WithPermission();
                } else {
                    // permission denied
                    Toast(getString(R.string.sorry_permission_is_denied));
                }
            }
            // Ends the gallery case; the camera case below reaches the end of the method instead.
            return;
            case PERM__TAKE_PICTURE: {
                // Entries 0 and 2 here are READ_EXTERNAL_STORAGE and CAMERA, in the order requested.
                if (grantResults.length > 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    takePicture_WithPermission();
                } else {
                    // permission denied
                    Toast(getString(R.string.sorry_permission_is_denied));
                }
            }
        }
    }

	void browseGallery() {
	// Runtime permission checks exist only from Marshmallow on; older systems grant at install
	// time, so the picker opens directly.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        try {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                // The picker is not opened here; onRequestPermissionsResult opens it once the
                // answer arrives.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERM__PICK_FROM_GALLERY);
            } else {
                browseGallery_WithPermission();
            }
        } catch (Exception e) {e.printStackTrace();}


	} else {
	        browseGallery_WithPermission();
	    }
    }
	
	void browseGallery_WithPermission() {

	// Set before the picker starts so that saveState records it if the activity is stopped while
	// the picker is open.
	waitingExternalPicture = true;

	Intent pickIntent;
	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	}
	else {
	    pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
	}
	pickIntent.setType("image/*");
	
	// The chooser's result returns to onActivityResult with REQ_CODE_LOAD_PICTURE_KITKAT.
	startActivityForResult(Intent.createChooser(pickIntent,null), REQ_CODE_LOAD_PICTURE_KITKAT);
	}


    void takePicture() {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		try{
			// Looked up by reflection because this StrictMode method is not part of the public
			// SDK; it lets a file: URI be passed to the camera on Nougat and later, and if the
			// lookup fails only a stack trace is printed.
			Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
			m.invoke(null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
       try {
           if (ActivityCompat.checkSelfPermission(this,
                   Manifest.permission.CAMERA)
                   != PackageManager.PERMISSION_GRANTED ||
                   ActivityCompat.checkSelfPermission(this,
                           Manifest.permission.READ_EXTERNAL_STORAGE)
                           != PackageManager.PERMISSION_GRANTED ||
                   ActivityCompat.checkSelfPermission(this,
                           Manifest.permission.WRITE_EXTERNAL_STORAGE)
                           != PackageManager.PERMISSION_GRANTED) {

               // Requested in the order read, write, camera; onRequestPermissionsResult relies on
               // that order for its indexes.
               ActivityCompat.requestPermissions(this,
                       new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                               Manifest.permission.CAMERA},
                               PERM__TAKE_PICTURE);
           } else {
               takePicture_WithPermission();
           }
       } catch (Exception e) {e.printStackTrace();}

   } else {
           takePicture_WithPermission();
       }
   }

   void takePicture_WithPermission() {
		// When no app handles ACTION_IMAGE_CAPTURE, the else branch below only shows a toast.
		if (Camera.isAvailable_ACTION_IMAGE_CAPTURE(this)) {
			waitingExternalPicture = true;
			// Remembers the newest gallery image before the camera runs, so handleTakenPicture can
			// tell whether the camera also stored its own copy.
			lastImageId = Camera.getLastImageId(this);
			if (_DESARROLLO) Toast("LAST IMAGE ID=" +lastImageId);
			// Returns the file the camera is asked to write, which handleTakenPicture later
			// copies.
			takenPicturePath = Camera.startIntentTakePicture(this, REQ_CODE_TAKE_PICTURE, albumName);
			// Null when no file for the photo could be made; the camera is then not started.
			if (takenPicturePath == null) Toast(getString(R.string.photo_from_camera_not_possible));
		}
		else {
		  Toast(getString(R.string.photo_from_camera_not_possible));
		}
	}

	/**
	 * Decodes originalFname on a background task. On success it builds the menus and starts a
	 * render; on failure it retries with a quarter less resolution until the value drops below
	 * 100, then closes the app.
	 */
	void loadOriginalPicture () {
        // Copied into a final local so the background task reads the path as it was when the load
        // began.
        final String fname = originalFname;
        BackgroundTask task0 = new BackgroundTask() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Integer doInBackground(String... params) {
                try {
                    // Every exit from doInBackground sends closeDialog, matching this showSpinner.
                    controlProgress("showSpinner", context.getResources().getString(R.string.loading));
                    bigBmp = Images.decodeOrientedBitmapFromFile(fname, outputResolution);
                    // fullScrMinWH is passed as both bounds for miniBmp, so on a 1080x1920 screen
                    // the preview source is limited to a 1080-pixel square.
                    miniBmp = Images.resizeProportionally(bigBmp, fullScrMinWH, fullScrMinWH);
                    // A null from either decode or resize is treated as a failure, like an
                    // exception.
                    if (bigBmp != null && miniBmp != null) {
                        controlProgress("closeDialog", "");
                        return null;
                    }
                    else {
                        controlProgress("closeDialog", "");
                        return 1;
                    }
                } catch (Exception e) {
                    controlProgress("closeDialog", "");
                    return 1;
                }
                catch (OutOfMemoryError e) {
                    controlProgress("closeDialog", "");
                    return 1;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result == null) createPhotoViewAndOptions();
                else {
                    // Failures shrink the value each time: 1000 goes to 750, 562, 421, 315, 236,
                    // 177, 132 and then 99; if loading fails again at 99, this branch closes the
                    // app.
                    if (outputResolution < 100) {
                        Toast("OUT OF MEMORY");
                        cerrarFinalmente();
                        return;
                    }
                    Toast(getString(R.string.reducing_output_resolution));
                    // Retries recursively with the smaller limit; each retry decodes the file
                    // again.
                    outputResolution = (int)(outputResolution*0.75f);
                    loadOriginalPicture();
                }
            }
        };
        task0.Run(this);
    }
	
	/**
	 * Derives button and margin sizes, builds the three menus once per edit screen, and starts the
	 * preview render.
	 */
	void createPhotoViewAndOptions () {

        // With fullScrMinWH 1080: botSize 237, txtSize 33, padding 13, tMargin and bMargin 26.
        botSize = fullScrMinWH *22/100;
        txtSize = botSize /7;
        padding =      txtSize *40/100;
        tMargin = padding *2;
        bMargin = padding *2;

		bCol = getResources().getColor(R.color.fondo_boton);
		tCol = getResources().getColor(R.color.texto_claro);
		
		// On a reload after settings, the menus already exist and keep their choices instead of
		// returning to the default lists.
		if (! menusYaCreados) {
			createMenuFilters();
			menuFilters.setActiveList(filtersOnList);
			createMenuTextures();
			menuTextures.setActiveList(texturesOnList);
			createMenuBorders();
			menuBorders.setActiveList(bordersOnList);
			menusYaCreados = true;
		}
		
		// Renders the preview first; its completion chains the full-size render.
		aplicarTodo(DESTINO_MINI_BMP);
	}

    /**
     * Builds the filter buttons in a fixed order. A background task then gives each button a
     * thumbnail of miniBmp with its filter applied, located by the button's index.
     */
    void createMenuFilters () {
		loFiltersFrame.removeAllViews();
		menuFilters = new MenuH(this,
				(int)(botSize*1.0),tMargin,bMargin, (int) (txtSize*1.0)) { 
	        @Override public void onClickedButton(int id) { 
	        	// A tap makes this id active and re-renders from the preview.
	        	aplicarFiltro(id);
	        }
	    };
		loFiltersFrame.addView(menuFilters.getView());

		// Leading margin; tMargin is added again after the last button.
		menuFilters.anadirEspacio(tMargin);
		
		
        menuFilters.anadirBoton(FILTER_NONE,botSize,bCol,padding,null,filterName(FILTER_NONE),tCol);
        menuFilters.anadirEspacio(esp);


        menuFilters.anadirBoton(FILTER_Sepia,botSize,bCol,padding,null,filterName(FILTER_Sepia),tCol);

        menuFilters.anadirEspacio(esp);
        menuFilters.anadirBoton(FILTER_RadialSepia,botSize,bCol,padding,null,filterName(FILTER_RadialSepia),tCol);
        menuFilters.anadirEspacio(esp);
        menuFilters.anadirBoton(FILTER_RadialSepia2,botSize,bCol,padding,null,filterName(FILTER_RadialSepia2),tCol);

        menuFilters.anadirEspacio(esp);
        menuFilters.anadirBoton(FILTER_Grey,botSize,bCol,padding,null,filterName(FILTER_Grey),tCol);
        menuFilters.anadirEspacio(esp);
        menuFilters.anadirBoton(FILTER_RadialGrey,botSize,bCol,padding,null,filterName(FILTER_RadialGrey),tCol);
        menuFilters.anadirEspacio(esp);
        menuFilters.anadirBoton(FILTER_RadialGrey2,botSize,bCol,padding,null,filterName(FILTER_RadialGrey2),tCol);

        menuFilters.anadirEspacio(esp);
        menuFilters.anadirBoton(FILTER_FILM,botSize,bCol,padding,null,filterName(FILTER_FILM),tCol);


        menuFilters
                .anadirEspacio(esp);
        menuFilters.anadirBoton(FILTER_Vintage1, botSize, bCol, padding, null, filterName(FILTER_Vintage1), tCol);
        menuFilters
                .anadirEspacio(esp);
        menuFilters.anadirBoton(FILTER_Vintage2, botSize, bCol, padding, null, filterName(FILTER_Vintage2), tCol);
        menuFilters
                .anadirEspacio(esp);
        menuFilters.anadirBoton(FILTER_Vintage3, botSize, bCol, padding, null, filterName(FILTER_Vintage3), tCol);
        menuFilters
                .anadirEspacio(esp);
        menuFilters.anadirBoton(FILTER_Vintage4, botSize, bCol, padding, null, filterName(FILTER_Vintage4), tCol);
        menuFilters
                .anadirEspacio(esp);
        menuFilters.anadirBoton(FILTER_Vintage5, botSize, bCol, padding, null, filterName(FILTER_Vintage5), tCol);


        menuFilters.anadirEspacio(esp);
	
		// Trailing margin, after the last esp gap.
		menuFilters.anadirEspacio(tMargin);
		
		//GENERACIÓN DE LOS BOTONES CON SUS IMÁGENES
		int rx = fullScrMinWH/2;
		// With botSize 237 and txtSize 33, the thumbnail box is 263 pixels high and rx, half the
		// short screen side, is 540 wide.
		int ry = (int)(botSize *1.25) - txtSize;
		// One small base image is made here; each button gets its own copy inside the task.
		final Bitmap bm = Images.resizeProportionally(miniBmp, rx, ry);


        // Only one thumbnail task runs at a time; a new menu cancels the previous one.
        if (bgTaskFilters != null) bgTaskFilters.cancel(true);

		bgTaskFilters = new BackgroundTask() {
			// Read when the task is created, after every button has been added above.
			int n = menuFilters.buttons.size();
		    
		    @Override
		    protected Integer doInBackground(String... params) {
		        for (int i=0; i < n; i++) {
			        Bitmap bmp = Images.copyBitmap(bm);
			        // The copy is attached to the button before it is filtered, and the filter
			        // changes that same bitmap, so draw in onProgressUpdate shows the result.
			        menuFilters.buttons.get(i).bmp = bmp;
		        	switch (menuFilters.buttons.get(i).id) {
		        	// FILTER_NONE leaves its copy unfiltered, so that button shows the plain
		        	// picture.
		        	case FILTER_NONE:
		        		break;
		        	case FILTER_Grey:
		        		Images.Combi_Grey(ctx,null,bmp,false);
		        		break;
		        	case FILTER_Sepia:
		        		Images.Combi_Sepia(ctx,null,bmp,false);
		        		break;
		        	case FILTER_RadialGrey:
		        		Images.Combi_RadialGrey(ctx,null,bmp,false);
		        		break;
		        	case FILTER_RadialSepia:
		        		Images.Combi_RadialSepia(ctx,null,bmp,false);
		        		break;
		        	case FILTER_RadialGrey2:
		        		Images.Combi_RadialGrey2(ctx,null,bmp,false);
		        		break;
		        	case FILTER_RadialSepia2:
		        		Images.Combi_RadialSepia2(ctx,null,bmp,false);
		        		break;
		        		
		        	case FILTER_Vintage1:
		        		Images.Combi_Vintage(1,ctx,null,bmp,false);
		        		break;
		        	case FILTER_Vintage2:
		        		Images.Combi_Vintage(2,ctx,null,bmp,false);
		        		break;
		        	case FILTER_Vintage3:
		        		Images.Combi_Vintage(3,ctx,null,bmp,false);
		        		break;
		        	case FILTER_Vintage4:
		        		Images.Combi_Vintage(4,ctx,null,bmp,false);
		        		break;
		        	case FILTER_Vintage5:
		        		Images.Combi_Vintage(5,ctx,null,bmp,false);
		        		break;


		        	case FILTER_FILM:
		        		Images.Combi_Film(ctx,null,bmp,false);
		        		break;
		        	}
	        		// The value sent is the button index, not a percentage; onProgressUpdate
	        		// redraws that single button.
	        		controlProgress("updateProgress", new Integer(i).toString()); 
		        }
			    return null;
		    }
	
		    @Override
		    protected void onProgressUpdate(String... values) {
                // Returns early if menuFilters is null.
                if (menuFilters == null) return;
		     int i = Integer.parseInt(values[1]);
             menuFilters.buttons.get(i).draw();
		    }
		}; bgTaskFilters.Run(this);
	}
	

	/**
	 * Builds the texture buttons, each previewing its texture drawn on a plain grey square;
	 * multiActive lets several textures be on at once.
	 */
	void createMenuTextures () {
		loTexturesFrame.removeAllViews();		
		menuTextures = new MenuH(this,
				(int)(botSize*1.0),tMargin,bMargin, (int) (txtSize*1.0)) { 
	        @Override public void onClickedButton(int id) { 
	        	aplicarTextura(id);
	        }
	    };
		// Set before any button is added; aplicarTodo draws every texture whose button is on.
		menuTextures.multiActive = true;
		loTexturesFrame.addView(menuTextures.getView());
	    
		final int frameH = (int) (botSize*1.0);
		Bitmap bm = Images.createBitmapBgColor(frameH, frameH, 0xFF808080);
		menuTextures.anadirEspacio(tMargin);
		// Button ids come from BorderMaker.loteOldPhotoTextures and are drawn with the same
		// drawBorder call as borders.
		anadirLoteBordes(menuTextures,BorderMaker.loteOldPhotoTextures,bm);
		menuTextures.anadirEspacio(tMargin);
	}
	
	/**
	 * Same layout as the textures menu, but only one border can be active, read as activeButtonId
	 * in aplicarTodo.
	 */
	void createMenuBorders () {
		loBordersFrame.removeAllViews();	
		menuBorders = new MenuH(this,
					(int)(botSize*1.0),tMargin,bMargin, (int) (txtSize*1.0)) { 
		        @Override public void onClickedButton(int id) { 
		        	aplicarBorde(id);
		        }
		    };
		loBordersFrame.addView(menuBorders.getView());

		final int frameH = (int) (botSize*1.0);
		Bitmap bm = Images.createBitmapBgColor(frameH, frameH, 0xFF808080);
		menuBorders.anadirEspacio(tMargin);
		anadirLoteBordes(menuBorders,BorderMaker.loteOldPhoto,bm);
		menuBorders.anadirEspacio(tMargin);

	}

	/**
	 * For each id, copies the base square, draws that border or texture on it, and adds a button
	 * labelled by BorderMaker.borderName, with a 1-pixel gap after every button and one more after
	 * the last.
	 */
	void anadirLoteBordes(MenuH menu, int lote[], Bitmap bmpInicial) {
		for (int i=0; i < lote.length; i++) {
			int idBorder = lote[i];
			// Each button needs its own copy because drawBorder paints into the bitmap it is
			// given.
			Bitmap bm = Images.copyBitmap(bmpInicial);
			BorderMaker.drawBorder(ctx,null, bm, idBorder);
			menu.anadirBoton(idBorder,botSize,bCol,padding,bm,BorderMaker.borderName(idBorder),tCol);
			menu.anadirEspacio(1);
		}
		menu.anadirEspacio(1);
	}
	
	/**
	 * The three aplicar methods update one menu's active state and then re-render everything from
	 * the preview, since the final image depends on all three menus.
	 */
	void aplicarFiltro (int id) {
        menuFilters.switchActive(id);
		aplicarTodo(DESTINO_MINI_BMP);
	}

	void aplicarBorde (int id) {
        menuBorders.switchActive(id);
		aplicarTodo(DESTINO_MINI_BMP);
	}

	
	void aplicarTextura (int id) {
        menuTextures.switchActive(id);
		aplicarTodo(DESTINO_MINI_BMP);
	}
	
	/**
	 * Reuses the view once it exists; because gotoScreen nulls photoView, the first render on a
	 * new edit screen clears midFrame and adds a fresh view.
	 */
	void createImageView (Bitmap inputBmp) {
		if (photoView == null) {
			midFrame.removeAllViews();
	    	photoView = new MyImageView(ctx);
	    	midFrame.addView(photoView);
		}
    	photoView.setImageBitmap(inputBmp);

	}
	
    /**
     * Indexes into task: slot 0 holds the preview render and slot 1 the full-size render.
     */
    static final int DESTINO_MINI_BMP = 0;
    static final int DESTINO_BIG_BMP = 1;

    BackgroundTask task[] = new BackgroundTask[2];

    /**
     * True from the start of a render until the full-size result is shown; save and share return
     * at once while it is set.
     */
    boolean aplicando = false;

    /**
     * Renders the current choices onto a copy of miniBmp or bigBmp. The preview result then starts
     * the full-size render, and only the finished full-size render re-enables save and share.
     */
    void aplicarTodo (final int destino) {
    //SE APLICA PRIMERO SOBRE LA MINIATURA Y DESPUÉS SOBRE LA IMAGEN GRANDE.

        final int idFiltro = menuFilters.activeButtonId;
        final int idBorde = menuBorders.activeButtonId;
        
        // En caso de que esté en curso una tarea se aborta y se reemplaza
        // por la más reciente. Hay una para creación de imagen miniatura y otra
        // para creación de imagen grande
        if (task[DESTINO_MINI_BMP] != null) task[DESTINO_MINI_BMP].cancel(true);
        if (task[DESTINO_BIG_BMP] != null) task[DESTINO_BIG_BMP].cancel(true);

        task[destino] = new BackgroundTask() {

            // The working copy made in onPreExecute; the source bitmaps are never drawn on.
            Bitmap bmp;

		    @Override
		    protected void onPreExecute() {
                try {
                    aplicando = true;

                    // Save and share are disabled and hidden until the full-size result is ready.
                    mMenu.findItem(R.id.mItemSave).setEnabled(false);
                    mMenu.findItem(R.id.mItemShare).setEnabled(false);
                    mMenu.findItem(R.id.mItemSave).setVisible(false);
                    mMenu.findItem(R.id.mItemShare).setVisible(false);

                    if (destino == DESTINO_BIG_BMP) {
                        // Shows the full-size pixel size, such as "(2000x1500)", next to the
                        // status text.
                        loStatusTxt.setText(ctx.getString(R.string.processing_final) + " (" + bigBmp.getWidth() + "x" + bigBmp.getHeight() + ")");
                        bmp = Images.copyBitmap(bigBmp);
                    }
                    else if (destino == DESTINO_MINI_BMP) {
                        loStatusTxt.setText(ctx.getString(R.string.processing_preview));
                        bmp = Images.copyBitmap(miniBmp);
                    }
                } catch (Exception e) {}
		    }
		    
		    @Override
		    protected Integer doInBackground(String... params) {
                try {
                    // Drawing order: border first if applyBorderBefore, then the filter, then
                    // every active texture in menu order, then the border if it was not drawn
                    // first; an id of 0 or less draws no border.
                    if (applyBorderBefore) if (idBorde > 0) BorderMaker.drawBorder(ctx, this, bmp, idBorde);
                    switch (idFiltro) {
                        case FILTER_NONE:
                            break;
                        case FILTER_Grey:
                            Images.Combi_Grey(ctx,this,bmp,false);
                            break;
                        case FILTER_Sepia:
                            Images.Combi_Sepia(ctx, this, bmp, false);
                            break;
                        case FILTER_RadialGrey:
                            Images.Combi_RadialGrey(ctx, this, bmp, false);
                            break;
                        case FILTER_RadialSepia:
                            Images.Combi_RadialSepia(ctx, this, bmp, false);
                            break;
                        case FILTER_RadialGrey2:
                            Images.Combi_RadialGrey2(ctx, this, bmp, false);
                            break;
                        case FILTER_RadialSepia2:
                            Images.Combi_RadialSepia2(ctx, this, bmp, false);
                            break;


                        case FILTER_Vintage1:
                            Images.Combi_Vintage(1, ctx, this, bmp, false);
                            break;
                        case FILTER_Vintage2:
                            Images.Combi_Vintage(2, ctx, this, bmp, false);
                            break;
                        case FILTER_Vintage3:
                            Images.Combi_Vintage(3, ctx, this, bmp, false);
                            break;
                        case FILTER_Vintage4:
                            Images.Combi_Vintage(4, ctx, this, bmp, false);
                            break;
                        case FILTER_Vintage5:
                            Images.Combi_Vintage(5, ctx, this, bmp, false);
                            break;


                        case FILTER_FILM:
                            Images.Combi_Film(ctx, this, bmp, false);
                            break;
                    }

                    // Every texture button that is on is drawn, not just one.
                    for (int i = 0; i < menuTextures.buttons.size(); i++) {
                        if (menuTextures.buttons.get(i).on) {
                            BorderMaker.drawBorder(ctx, this, bmp, menuTextures.buttons.get(i).id);
                        }
                    }
                    if (! applyBorderBefore) if (idBorde > 0) BorderMaker.drawBorder(ctx, this, bmp, idBorde);
                    return null;
                }
                catch (Exception e) {
                    // Any failure returns 1, which onPostExecute treats as a reason to lower the
                    // resolution.
                    return 1;
                }
                catch (OutOfMemoryError e) {
                    return 1;
                }
		    }

		    @Override
		    protected void onProgressUpdate(String... values) {
                try {
			     String accion = values[0];
		         if (!accion.equals("updateProgress")) return;
		         // Amber bar for the preview render, green for the full-size one.
		         int colorBarra = (destino == DESTINO_MINI_BMP) ? 0xFFFFBF00 : 0xFF00ff00;
                 int currentw = Integer.parseInt(values[1]);
                 // The second value is read as a percentage of the screen width: with fullScrW
                 // 1080, 50 gives a 540-pixel bar.
                 int w = (int) ((float)fullScrW*currentw/100.0f);
			     ImageView bar = new ImageView(ctx);
			     // The old bar is removed so each update shows a single bar at the new width.
			     loProgressFrame.removeAllViews();
			     loProgressFrame.addView(bar);
				    FrameLayout.LayoutParams params0 = new FrameLayout.LayoutParams(w, padding);
				    params0.gravity = Gravity.LEFT | Gravity.TOP;
				    bar.setLayoutParams(params0);
				    // The bitmap is one pixel wider than w, so 0 percent still gives a
				    // 1-pixel-wide image.
				    bar.setImageBitmap(Images.createBitmapBgColor(w+1,padding,colorBarra));
		        } catch (Exception e) {}
		    }

		    @Override
		    protected void onPostExecute(Integer result) {
			    loProgressFrame.removeAllViews();
                // On failure, a resolution above 100 is cut to three quarters (800 becomes 600)
                // and the picture is decoded again; at 100 or below only the bar is cleared.
                if (result != null) {
                    controlProgress("closeDialog", "");
                    if (outputResolution > 100) {
                        outputResolution = outputResolution*75/100;
                        loadOriginalPicture();
                    }
                    return;
                }
                // The preview is shown as soon as it is ready and is then replaced by the
                // full-size result.
                createImageView(bmp);

		    	if (destino == DESTINO_MINI_BMP) {
		    		// Chains the full-size render from the finished preview.
		    		aplicarTodo(DESTINO_BIG_BMP);
                }
		    	else {
			    	loStatusTxt.setText(getString(R.string.ready)); //Listo
                    mMenu.findItem(R.id.mItemSave).setEnabled(true);
                    mMenu.findItem(R.id.mItemShare).setEnabled(true);
                    mMenu.findItem(R.id.mItemSave).setVisible(true);
                    mMenu.findItem(R.id.mItemShare).setVisible(true);

                    aplicando = false;
		    	}
		    }
		}; task[destino].Run(this);  //UNA VEZ TENEMOS LA MINI IMAGEN, GENERAMOS LA GRANDE.
	}

	void shareBitmap () {
		// Nothing to share until the full-size render is shown.
		if (photoView == null || aplicando) return;
    // Same reflective StrictMode call as in takePicture, here so the file: URI in the share intent
    // is accepted on Nougat and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		try{
			Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
			m.invoke(null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// Written to the temp directory as albumName_yyyyMMdd_HHmmss.JPG, so it is removed with
		// the other temp files on exit.
		String fnameToShare = Files.tempDir() + "/" + albumName + "_" + timeStamp+".JPG";
		// Saves the bitmap currently shown, which after a completed render is the full-size
		// result.
		Images.saveBitmapToJPG(photoView.bitmap, fnameToShare,jpgQuality);
		Intent i = new Intent();
		i.setAction(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fnameToShare)));
		i.setType("image/jpg");
		// Lets the receiving app read the shared file.
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// On RESULT_OK, handleActivityResult shows the shared_ok message for
		// REQ_CODE_SHARE_PICTURE.
		startActivityForResult(Intent.createChooser(i,getString(R.string.share_via)),REQ_CODE_SHARE_PICTURE);
	}

	/**
	 * Used both for the album directory and as the name prefix of saved and shared files.
	 */
	String albumName = "OldPhoto";

	/**
	 * Writes the shown image as a timestamped JPEG into the album directory, registers it with the
	 * gallery, and shows its path in a toast.
	 */
	void saveBitmap () {
		// Nothing to save until the full-size render is shown.
		if (photoView == null || aplicando) return;
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String fname = Camera.pathToAlbum(albumName) + "/" + albumName + "_" + timeStamp + ".JPG";

		Images.saveBitmapToJPG(photoView.bitmap, fname, jpgQuality);
		Camera.galleryAddPic(this, fname);
		Toast(getString(R.string.saved) + "\n\n" +fname);
	}
	
	/**
	 * Deletes temp files and saves config before finish, since the temp copies are not needed
	 * after the activity ends.
	 */
	void cerrarFinalmente () {
		borraTemporales();
		saveConfig();
		finish();
	}

	/**
	 * Deletes the temp directory's files and then the directory itself; outside development mode,
	 * baseDir is removed as well.
	 */
	void borraTemporales () {
		Files.deleteAllFilesInDir(Files.tempDir());
		Files.deleteFile(Files.tempDir());
		if (! _DESARROLLO ) Files.deleteFile(Files.baseDir());
	}

    /**
     * Maps the installer package name to a store code; a null installer makes the equals call
     * throw, which the catch absorbs, leaving store at its current value.
     */
    void detectStore()
    {
        try {
            installerId = getPackageManager().getInstallerPackageName(getPackageName());
            if (installerId.equals("com.android.vending")) {
                store = STORE_GOOGLE;
            }
            else
                if (installerId.equals("com.amazon.venezia")) {
                store = STORE_AMAZON;
            }
        }
        catch (Exception e)
        {
        }

        // Applied after detection, so a forced store overrides any match above.
        if (_FORCE_STORE) store = _FORCED_STORE;

        // A null or empty installer ends up as the text "null", so analytics always receives a
        // non-null label.
        if (installerId == null) installerId = "null";
        if (installerId.equals("")) installerId = "null";
    }



    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * true lets the sensor rotate the screen; false pins the current landscape or portrait
     * orientation, and any other orientation leaves the request unchanged.
     */
    public void updateOrientationConfiguration (boolean autoRotateScreen) {
        if (autoRotateScreen) {
            this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
        }
        else {
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
            }
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
            }
        }
    }

    public void CalculaTamanoPantalla() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        fullScrW = metrics.widthPixels;
        fullScrH = metrics.heightPixels;
        // The shorter side drives all square sizing, so portrait and landscape give the same
        // buttons and preview bounds.
        fullScrMinWH = Math.min(fullScrW,fullScrH);
    }

    /**
     * Label shown under each filter button; an id with no case here gets an empty label.
     */
    String filterName (int id) {
    	switch (id) {

	        case FILTER_NONE: return "Normal";
	        
	        case FILTER_Sepia: return "Sepia";

            case FILTER_Grey: return "Grey";

            case FILTER_RadialGrey: return "Grey RB";
            case FILTER_RadialGrey2: return "Grey RB2";

            case FILTER_RadialSepia: return "Sepia RB";
            case FILTER_RadialSepia2: return "Sepia RB2";


            case FILTER_FILM: return "Film";

            case FILTER_Vintage1: return "Vintage 1";
            case FILTER_Vintage2: return "Vintage 2";
            case FILTER_Vintage3: return "Vintage 3";
            case FILTER_Vintage4: return "Vintage 4";
            case FILTER_Vintage5: return "Vintage 5";
            
            case FILTER_Old: return "Old 1";
            case FILTER_Old2: return "Old 2";
            case FILTER_Old3: return "Old 3";
            case FILTER_Old4: return "Old 4";
            case FILTER_Old5: return "Old 5";
            case FILTER_Old6: return "Old 6";

            case FILTER_RadialContrastDown: return "RC";
            case FILTER_RadialContrastDown2: return "RC2";

	    }
	    return "";
    }


}
