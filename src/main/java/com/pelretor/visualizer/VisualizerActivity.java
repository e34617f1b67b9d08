/*
 * Full-screen player screen showing the active media session's art, title and transport buttons
 * over a bar-graph visualizer. onCreate builds the views and calls init, then either opens the
 * notification-listener settings when NotificationListener reports access off, or calls
 * initControls. initControls attaches an UpdateListener to the first active session and follows
 * later session changes; onActivityResult runs it again when the settings screen returns.
 * UpdateListener calls back into setColor and showInstructions, and setColor derives colours from
 * the art with Palette and animates the play button and visualizer towards them. onResume reruns
 * init with any restored state, and onPause and onDestroy release the visualizer, the silent
 * player and the session listeners.
 */
package com.pelretor.visualizer;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.graphics.Palette;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.pelretor.visualizer.utils.NotificationListener;
import com.pelretor.visualizer.utils.TunnelPlayerWorkaround;
import at.markushi.ui.CircleButton;
import com.pelretor.visualizer.view.renderer.BarGraphRenderer;

import java.util.List;

public class VisualizerActivity extends Activity implements ViewSwitcher.ViewFactory {

	/**
	 * Session whose callbacks feed update; replaced whenever the active sessions change.
	 */
	protected MediaController mController;
	/**
	 * Static and set in onCreate; init, setColor, showInstructions and the click handlers all read
	 * it, so it must be set before they run.
	 */
	public static SharedPreferences sharedPref;
	private VisualizerView mVisualizerView;
	private MediaPlayer mSilentPlayer;
	public static Typeface font;
	public static Typeface titleFont;
	/**
	 * Opaque ARGB colour used whenever the "defaultColor" preference is unset.
	 */
	public static int DEFAULT_COLOR = 0xFF0094FF;
	public ImageView instructions;
	/**
	 * Computed once in onCreate; init and onWindowFocusChanged use it to decide whether to pad for
	 * a navigation bar.
	 */
	private boolean hasSoftKeys;
	public boolean showInstructions = true;
	public ImageSwitcher switcher;
	/**
	 * Art last passed to setColor; written into the saved state so a recreated activity can show
	 * it again.
	 */
	private Bitmap currBitmap;
	/**
	 * Start colour of the next visualizer animation; it holds the target of the last animation
	 * from the moment that animation starts.
	 */
	private int lastColor = 0xFF0094FF;
	/**
	 * Bundle handed from onRestoreInstanceState to the next onResume, then cleared.
	 */
	private Bundle saved;
	/**
	 * Start colour of the next play-button animation, updated the same way as lastColor.
	 */
	protected int lastButtonColor = 0xFF0094FF;
	private MediaController.TransportControls transportControls;
	/**
	 * Request code matched in onActivityResult to tell the access screen's return apart.
	 */
	private int REGISTER_LISTENER_INTENT = 123498;
	public static String TAG = "Visualizer";
	/**
	 * Gates the transport buttons so they never call transportControls while no session is attached.
	 */
	protected boolean isConnected = false;
	/**
	 * Shared by the first connection and the sessions listener; disconnect unregisters it from
	 * mController.
	 */
	private UpdateListener update;
	/**
	 * Kept in a field so disconnect can remove it again.
	 */
	private MediaSessionManager.OnActiveSessionsChangedListener sessionsListener;
	/**
	 * True while the notification-access screen is open, so onResume doesn't open it a second time.
	 */
	private boolean askingForAccess = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_visualizer);

		// Detect if we should compensate for soft keys.
		hasSoftKeys = hasSoftKeys(getWindowManager());

		getActionBar().hide();

		// Obtain the shared Tracker instance.
		Visualizer application = (Visualizer) getApplication();
		// Tags the analytics tracker with this screen's name.
		Tracker mTracker = application.getTracker(Visualizer.TrackerName.APP_TRACKER);
		mTracker.setScreenName("Main View");
		setContentView(R.layout.activity_visualizer);
		// Set here, before init and every other reader of the preferences runs.
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        /* Load Fonts */
		font = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
		titleFont = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");       

        /* Initialize view and animations */
		instructions = (ImageView) findViewById(R.id.instructions);

		// Fade animations make the switcher cross-fade from the old art to the new.
		Animation in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);

		switcher = (ImageSwitcher) findViewById(R.id.albumArt);
		// ImageSwitcher builds its two child views through makeView, so the factory is set before
		// any image is shown.
		switcher.setFactory(this);

		switcher.setInAnimation(in);
		switcher.setOutAnimation(out);

		((TextView) findViewById(R.id.subText)).setSelected(true);
		((TextView) findViewById(R.id.subText)).setTypeface(font);
		((TextView) findViewById(R.id.title)).setSelected(true);
		((TextView) findViewById(R.id.title)).setTypeface(titleFont);

		mVisualizerView = ((VisualizerView) findViewById(R.id.visualizerView));      
		// Tapping the visualizer reapplies the immersive flags whenever the "immersive" preference
		// is on (it defaults to true).
		mVisualizerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sharedPref.getBoolean("immersive", true)) {
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				}
			}
		});

		ImageButton ib = (ImageButton) findViewById(R.id.menu);

		// The menu button opens the Preferences screen.
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent();
				myIntent.setClass(VisualizerActivity.this, Preferences.class);
				VisualizerActivity.this.startActivity(myIntent);
			}
		});

		// init runs first so the renderers and button colour exist before any session callback
		// recolours them.
		init(savedInstanceState);

		// Without notification access no session can be listed, so the settings screen is opened
		// instead of connecting.
		if (NotificationListener.isNotificationAccessEnabled == false) {
			showNotificationAcessIntent();
		}
		else {
			initControls();
		}

	}    

	

	/**
	 * Compares the display's full size with the size the app may use; any gap means a system bar
	 * takes space, for example a real height of 1920 against 1794 usable gives 126 > 0, so true.
	 */
	public static boolean hasSoftKeys(WindowManager windowManager){
		Display d = windowManager.getDefaultDisplay();

		DisplayMetrics realDisplayMetrics = new DisplayMetrics();
		d.getRealMetrics(realDisplayMetrics);

		int realHeight = realDisplayMetrics.heightPixels;
		int realWidth = realDisplayMetrics.widthPixels;

		DisplayMetrics displayMetrics = new DisplayMetrics();
		d.getMetrics(displayMetrics);

		int displayHeight = displayMetrics.heightPixels;
		int displayWidth = displayMetrics.widthPixels;

		return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
	}

	@SuppressLint("NewApi")
	private void initControls() {

		// A second run, on return from the access screen, first drops the first run's listeners.
		disconnect();
		update = new UpdateListener(this);

		// The sessions of other apps are reached only through this system service.
		MediaSessionManager mediaManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);

		try {
			Log.d(TAG, "looking for running audio sessions...");
			// getActiveSessions needs the NotificationListener component to hold notification
			// access; get(0) picks the first session, and an empty list throws, which lands in the
			// catch below.
			mController = mediaManager.getActiveSessions(new ComponentName(getPackageName(), NotificationListener.class.getName())).get(0);
			mController.registerCallback(update);
			// Callbacks fire only on later changes, so the current metadata and state are pushed
			// by hand to fill the views now.
			update.onMetadataChanged(mController.getMetadata());
			update.onPlaybackStateChanged(mController.getPlaybackState());
			transportControls = mController.getTransportControls();
			Log.d(TAG, "Connected to auido session " + mController.getPackageName());
			isConnected = true;
			// Overrides the call made by onMetadataChanged, so while connected the instructions
			// are hidden even when no art was found.
			showInstructions(true);
		} 
		catch (Exception e) {
			// No session or no access: the instructions are shown and the buttons stay disabled.
			showInstructions(false);
			Log.d(TAG, "unable to connect to an audio session");
			isConnected = false;
		}


		// On each change the callback moves from the old controller to the first controller in the
		// new list and the views are refreshed from it.
		sessionsListener = new MediaSessionManager.OnActiveSessionsChangedListener() {

			@Override
			public void onActiveSessionsChanged(List<MediaController> controllers) {

				Log.d(TAG, controllers.size() + " audio sessions running");

				if (!controllers.isEmpty()) {
					if (mController != null) {
						Log.d(TAG, "Disconnected from auido session " + mController.getPackageName());
						mController.unregisterCallback(update);
					}
					mController = controllers.get(0);
					mController.registerCallback(update);
					update.onMetadataChanged(mController.getMetadata());
					update.onPlaybackStateChanged(mController.getPlaybackState());
					Log.d(TAG, "Connected to auido session " + mController.getPackageName());
					transportControls = mController.getTransportControls();
					isConnected = true;
					showInstructions(true);
				}
				else {
					// With no sessions left, only the buttons are disabled; mController and its
					// callback stay in place.
					isConnected = false;
				}
			}
		};
		mediaManager.addOnActiveSessionsChangedListener(sessionsListener, new ComponentName(getPackageName(), NotificationListener.class.getName()));

		((CircleButton) findViewById(R.id.play)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CircleButton currButton = (CircleButton) v;
				// The tag is null until the first playback state sets it, so clicks before then do
				// nothing.
				if (v.getTag() != null && isConnected) {
					if (currButton.getTag().equals("paused")) {						
						// Icon and tag flip at once, before the session reports back;
						// onPlaybackStateChanged later sets them from the real state.
						currButton.setImageResource(R.drawable.ic_av_pause);
						transportControls.play();
						currButton.setTag("playing");
					}
					else if (v.getTag().equals("playing")) {
						currButton.setImageResource(R.drawable.ic_av_play);
						transportControls.pause();
						currButton.setTag("paused");
					}
				}
			}
		});

		((ImageButton) findViewById(R.id.next)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The skip buttons likewise do nothing while no session is attached.
				if (isConnected) {
					transportControls.skipToNext();
				}
			}
		});

		((ImageButton) findViewById(R.id.previous)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isConnected) {
					transportControls.skipToPrevious();
				}
			}
		});
	}	

	/**
	 * Removes the sessions listener and the controller callback that initControls registered.
	 */
	private void disconnect() {
		// Both removals are guarded because initControls may never have registered anything.
		if (sessionsListener != null) {
			((MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE)).removeOnActiveSessionsChangedListener(sessionsListener);
		}
		if (mController != null) {
			mController.unregisterCallback(update);
		}
	}

	/** 
	 * Initialize the view
     * @param savedInstanceState Object containing last state. Null if none.
     */
	private void init(Bundle savedInstanceState) {

		// The visualizer is linked and its renderers cleared; addDefault then installs one bar
		// graph in the default colour.
		mVisualizerView.link();
		mVisualizerView.clearRenderers();
		mVisualizerView.setFitsSystemWindows(false);		
		addDefault();

		CircleButton btn = (CircleButton) findViewById(R.id.play);
		// The default colour applies first and is overwritten below when saved state exists.
		btn.setColor(sharedPref.getInt("defaultColor", DEFAULT_COLOR));

		// restore state of the user interface
		if (savedInstanceState != null) {

			// Get data from savedInstance object.
			lastButtonColor = savedInstanceState.getInt("button");
			// Restores the button colour saved by onSaveInstanceState.
			btn.setColor(lastButtonColor);

			lastColor = savedInstanceState.getInt("last_color");
			mVisualizerView.setColor(lastColor);
			// setColor rebuilds the renderers and, when there is no art or album colours are off,
			// animates both colours to the default.
			Bitmap bmp = savedInstanceState.getParcelable("bitmap");

			switcher.setImageDrawable(new BitmapDrawable(getResources(),bmp));
			setColor(bmp);

			((TextView) findViewById(R.id.title)).setText(savedInstanceState.getString("title"));
			((TextView) findViewById(R.id.subText)).setText(savedInstanceState.getString("subText"));
		}

		// Keeps the screen on only while the "wakelock" preference is set; otherwise the flag is
		// cleared, so turning it off takes effect on the next resume.
		if (sharedPref.getBoolean("wakelock", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		((FrameLayout) findViewById(R.id.content)).setFitsSystemWindows(false);

		// In immersive mode the content has no padding; otherwise it is padded for the status bar
		// on top and for the navigation bar at the bottom, or at the right when navBarOnTheBottom
		// returns false in landscape.
		if (sharedPref.getBoolean("immersive", true)) {
			((FrameLayout) findViewById(R.id.content)).setPadding(0, 0, 0, 0);
		}
		else {
			if (hasSoftKeys) {

				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {		
					((FrameLayout) findViewById(R.id.content)).setPadding(0, getStatusBarHeight(), 0, getNavBarHeight());
				}
				else if (!navBarOnTheBottom()) {
					((FrameLayout) findViewById(R.id.content)).setPadding(0, getStatusBarHeight(), getNavBarHeight(), 0);
				}
				else {
					((FrameLayout) findViewById(R.id.content)).setPadding(0, getStatusBarHeight(), 0, getNavBarHeight());
				}
			}
			else {
				((FrameLayout) findViewById(R.id.content)).setPadding(0, getStatusBarHeight(), 0, 0);
			}
		}
	}

	/**
	 * Shows or hides instruction on how to play music in the view.
	 * @param hasMetadata False to show instructions, true to hide them.
	 */
	public void showInstructions(boolean hasMetadata) {
		Animation start = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.start);

		// With the "instructions" preference off the hint is always hidden, whatever the argument.
		if (sharedPref.getBoolean("instructions", true)) {
			if (!hasMetadata) {
				instructions.setVisibility(View.VISIBLE);
				instructions.startAnimation(start);
			}
			else {
				instructions.setVisibility(View.GONE);
			}
		}
		else {
			instructions.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Determines if the navigation bar is on the bottom of the screen.
	 * @return True if navigation bar is at the bottom.
	 */
	public boolean navBarOnTheBottom() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// True when the usable height in pixels is not a multiple of 10; for example 1080 gives 0
		// and so false, while 1794 gives 4 and so true.
		return metrics.heightPixels % 10 != 0;
	}

	private void initTunnelPlayerWorkaround() {
		// A silent player is created only when TunnelPlayerWorkaround reports tunnel decoding for
		// this device.
		if (TunnelPlayerWorkaround.isTunnelDecodeEnabled(this)) {
			mSilentPlayer = TunnelPlayerWorkaround.createSilentMediaPlayer(this);
		}
	}

	/**
     * Sets the color of the play button and the visualizer based on the passed bitmap image.
     * @param bitmap the album art to create the palette from.
     */	      
	public void setColor(final Bitmap bitmap) {
		// Returns early when called before the view lookup in onCreate.
		if (mVisualizerView == null) {
			return;
		}

		int color = sharedPref.getInt("defaultColor", DEFAULT_COLOR);
		currBitmap = bitmap;
		// The renderers are rebuilt in the default colour on every call; the animations below then
		// move them to the final colour.
		mVisualizerView.clearRenderers();
		addBarGraphRenderers(color);

		if (sharedPref.getBoolean("albumBasedColor", true) && bitmap != null) {			

			// The palette is built off the main thread, so the animations start later, in
			// onGenerated.
			Palette.generateAsync(bitmap, new Palette.PaletteAsyncListener() {

				@Override
				public void onGenerated(Palette palette) {

					// The button takes the light vibrant colour, falling back to dark vibrant and
					// then to the default; for art with no light vibrant swatch but a dark vibrant
					// one, the dark vibrant colour is used.
					int newColor = palette.getDarkVibrantColor(color);
					newColor = palette.getLightVibrantColor(newColor);
					animateButtonColor(newColor);

					// The visualizer takes the vibrant colour, falling back to muted and then to
					// the default.
					newColor = palette.getMutedColor(color);
					newColor = palette.getVibrantColor(newColor);
					animateVisualizerColor(newColor);
				}
			});
		}	
		else {
			// Album colours off or no art: both animate to the default colour.
			animateButtonColor(sharedPref.getInt("defaultColor", DEFAULT_COLOR));
			animateVisualizerColor(sharedPref.getInt("defaultColor", DEFAULT_COLOR));
		}
	}    


	/**
     * Animates the color of the color for the play button.
     * @param newColor the new color the button will become.
     */
	@SuppressLint("NewApi")
	private void animateButtonColor(int newColor) {

		final CircleButton button = (CircleButton) findViewById(R.id.play);
		// Blends through ARGB space from the last target colour to the new one over 1500 ms.
		ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), lastButtonColor, newColor);
		colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				button.setColor((Integer) animation.getAnimatedValue());
			}
		});
		colorAnimator.setDuration(1500);
		colorAnimator.start();
		// Stored at once, so a call made mid-animation starts from this target rather than from
		// the colour shown.
		lastButtonColor = newColor;
	}

	/**
     * Animates the color of the visualizer
     * @param newColor the new color the visulaizer will become.
     */
	@SuppressLint("NewApi")
	private void animateVisualizerColor(int newColor) {

		// Same 1500 ms ARGB blend as the button, but driving the visualizer colour.
		ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), lastColor, newColor);
		colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mVisualizerView.setColor((Integer) animation.getAnimatedValue());
			}

		});
		colorAnimator.setDuration(1500);
		colorAnimator.start();
		// Updated before the animation ends, like lastButtonColor.
		lastColor = newColor;
	}

	/**
	 * This adds a default bar graph to the view.
	 */
	public void addDefault() {
		// Clears any renderers already present so that exactly one bar graph remains.
		int color = sharedPref.getInt("defaultColor", DEFAULT_COLOR);
		mVisualizerView.clearRenderers();
		addBarGraphRenderers(color);
	}

	private void addBarGraphRenderers(int color) {
		// Anti-aliased paint with a 50 px stroke in the given colour, handed to the bar-graph
		// renderer.
		Paint paint = new Paint();
		paint.setStrokeWidth(50f);
		paint.setAntiAlias(true);
		paint.setColor(color);
		BarGraphRenderer barGraphRendererBottom = new BarGraphRenderer(8, paint, false);
		mVisualizerView.addRenderer(barGraphRendererBottom);
	}

	@Override
	public void onResume() {		
		super.onResume();
		// askingForAccess stops a second settings screen opening while the first is still up.
		if (NotificationListener.isNotificationAccessEnabled == false && !askingForAccess) {
			showNotificationAcessIntent();
		}
		// A silent player is created again on each resume, matching its release in onPause.
		initTunnelPlayerWorkaround();
		// saved is filled by onRestoreInstanceState, which runs before onResume. A recreated
		// activity therefore gets its title, art and colours back on its first resume. On a fresh
		// start and on later resumes it is null.
		init(saved);
		// Cleared so later resumes run init without restoring old state.
		saved = null;
	}    

	public int getStatusBarHeight() { 
		int result = 0;
		// Looks up the platform's own dimension by name; the height is 0 when no such resource
		// exists.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		} 
		return result;
	} 

	public int getNavBarHeight() { 
		Resources resources = getResources();
		// Same lookup for the navigation bar; 0 when the resource is absent.
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			return resources.getDimensionPixelSize(resourceId);
		}
		return 0;
	} 

	@Override
	protected void onPause() {
		// The visualizer is paused before the activity's own onPause. onResume creates a new
		// silent player, so this one is released.
		mVisualizerView.onPause();
		if (mSilentPlayer != null) {
			mSilentPlayer.release();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Releases the visualizer and removes the session listener and controller callback before
		// the activity goes away.
		cleanUp();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports the screen start to analytics; onStop reports the matching stop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);

	}

	@Override
	public void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	private void cleanUp() {
		mVisualizerView.release();
		disconnect();
	}

    /**
     * Show the notification access settings menu to enable notification access.
     */
	public void showNotificationAcessIntent() {
		// Opens the system screen that lists notification listeners, where access for this app is
		// switched on.
		Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
		Toast.makeText(this, "Please Check the Box Next to Visualizer", Toast.LENGTH_LONG).show();
		// Set before the screen opens and cleared in onActivityResult.
		askingForAccess = true;
		startActivityForResult(intent, REGISTER_LISTENER_INTENT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// initControls runs whatever the result code; if access is still off, getActiveSessions
		// fails and the instructions are shown.
		if (requestCode == REGISTER_LISTENER_INTENT) {
			askingForAccess = false;
			initControls();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);			

		boolean immersive = sharedPref.getBoolean("immersive", true);

		// Full screen only when the window has focus and immersive mode is on; otherwise the
		// content gets the same padding init gives it, and the bars turn translucent.
		if (hasFocus && immersive) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			((FrameLayout) findViewById(R.id.content)).setPadding(0, 0, 0, 0);

		}
		else {

			if (hasSoftKeys) {

				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					((FrameLayout) findViewById(R.id.content)).setPadding(0, getStatusBarHeight(), 0, getNavBarHeight());		

				}

				else if (!navBarOnTheBottom()) {

					((FrameLayout) findViewById(R.id.content)).setPadding(0, getStatusBarHeight(), getNavBarHeight(), 0);
				}

				else {
					((FrameLayout) findViewById(R.id.content)).setPadding(0, getStatusBarHeight(), 0, getNavBarHeight());

				}
			}

			else {				
				((FrameLayout) findViewById(R.id.content)).setPadding(0, getStatusBarHeight(), 0, 0);				
			}

			// Translucent bars let the content draw behind them, which the padding above makes
			// room for.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
					| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		// The visualizer itself stays unpadded whichever branch ran.
		mVisualizerView.setFitsSystemWindows(false);
		mVisualizerView.setPadding(0, 0, 0, 0);
		((ViewGroup)findViewById(R.id.main)).invalidate();
	}
	

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// currBitmap may be null when no art was shown.
		savedInstanceState.putParcelable("bitmap", currBitmap);
		savedInstanceState.putBoolean("instructions", showInstructions);
		savedInstanceState.putInt("button", lastButtonColor);
		savedInstanceState.putInt("last_color", lastColor);
		// The text is saved as shown, so onResume can restore it through init before any session
		// reports.
		savedInstanceState.putString("title", ((TextView) findViewById(R.id.title)).getText().toString());
		savedInstanceState.putString("subText", ((TextView) findViewById(R.id.subText)).getText().toString());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only stored here; onResume passes it to init.
		saved = savedInstanceState;
	}

	@Override
	public View makeView() {
		// Each switcher child fills its parent and crops the art to cover it.
		ImageView i = new ImageView(this);
		i.setScaleType(ImageView.ScaleType.CENTER_CROP);
		i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		i.setCropToPadding(false);
		i.setFitsSystemWindows(false);
		return i;
	}
}
