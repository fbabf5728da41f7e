package com.meldatia.app.iphotovr;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.photo.AdInfo;
import app.photo.AdLoader;
import app.photo.Choice;
import app.photo.ClearBusyTask;
import app.photo.ImageUtils;
import app.photo.MenuRowAdapter;
import app.photo.StretchClickListener;
import app.photo.ToolbarGridAdapter;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "NewApi" })
public class MainActivity extends Activity 
{
	public Context appContext = this;
	public SharedPreferences prefs = null;

	// 0 = Side by Side (SBS), 1 = Normal
	public int viewMode;

	// stretchMode => 0 = None (no stretch), 1 = Fill (stretch), 2 = Crop to Fill
	public int stretchMode;

	// Main views
	public LinearLayout photoLayout;
	public ImageView leftPhoto;
	public ImageView rightPhoto;

	// Images received through the intent that started this activity
	public ArrayList<Uri> pendingUris = null;

	// Currently displayed photo, and the Uris of the preloaded previous and next photos
	public Uri currentUri = null;
	public Bitmap currentBitmap;
	public Uri nextUri;
	public Uri prevUri;

	// Images being browsed
	public static ArrayList<Uri> folderUris;

	// Icons
	public Integer[] viewTypeIcons = {R.drawable.ic_type_sbs_on, R.drawable.ic_type_sbs_off };

	// Misc UI related variables
	public View mainLayout;
	// Degrees applied to the current photo, kept at 0, 90, 180 or 270.
	public int rotation = 0;
	public int screenWidth;
	public int screenHeight;
	public int screenMinSide;
	// Holds the d-pad direction of the event that handleRemoteInput is judging.
	public Choice dpadState = new Choice();

	// Touch handling for the photo area
	public GestureDetector gestureDetector;
	public PhotoTouchListener touchListener;

	// Handler for hiding the system UI again, and runnable that hides the about text and controls
	public Handler uiHideHandler = new Handler();
	public Runnable hideUiRunnable = new Runnable() {
		@Override
		public void run()
		{
			hideSystemUi();
			hideViews(R.id.layoutAbout);
			hideViews(R.id.gridButtons, R.id.gridButtonsSBS);
		}
	};

	public final String[] stretchLabels = { "Normal Fit", "Stretch to Fit", "Crop to Fit" };
	public final int[] stretchIcons = { R.drawable.ic_stretch_none, R.drawable.ic_stretch, R.drawable.ic_stretch_crop };

	// Ad info
	public AdInfo promoInfo;
	
	// Set after the first back press; a second press exits.
	public boolean exitPending = false;

	// Used to count number of times app was opened
	public String playedCountKey = "PLAYED_COUNT";

	// Set briefly after navigation, so that the controls are not shown meanwhile.
	public boolean navLocked = false;
	
	// Handler for lock.
	public Handler lockHandler = new Handler();

	// Will be used to play/pause/stop slideshow
	public boolean slideshowRunning = false;
	public Timer slideshowTimer = null;

	// Used to get random images as part of slideshow
	public Random random = new Random();

	// Used to preload the next and previous images in background
	public Handler nextLoadHandler = new Handler();
	public Bitmap nextBitmap = null;
	public Handler prevLoadHandler = new Handler();
	public Bitmap prevBitmap = null;
	// The running preload tasks, cancelled by clearCache.
	public AsyncTask<Void, Void, Bitmap> nextTask;
	public AsyncTask<Void, Void, Bitmap> prevTask;

	// Used to receive media buttons, such as from bluetooth headsets.
	public MediaPlayer silencePlayer;
	public MediaSession mediaSession;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// requestWindowFeature must run before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mainLayout = findViewById(R.id.layoutMain);

		// Load stored options
		viewMode = prefs.getInt("TYPE", 0);
		stretchMode = prefs.getInt("STRETCH", 0);

		// The screen size must be known before refreshButtonGrid sizes the SBS grid and before any
		// decode uses it as a target.
		updateScreenSize();

		photoLayout = findViewById(R.id.layoutPhotos);
		leftPhoto = findViewById(R.id.photoLeft);
		rightPhoto = findViewById(R.id.photoRight);
		// The views must be looked up before updateDividerLine and refreshButtonGrid use them.
		updateDividerLine();
		refreshButtonGrid();

		// Show a promo Ad
		promoInfo = new AdInfo();
		new AdLoader(promoInfo, appContext).start();

		// Increment used counter.
		int playedCount = getPlayedCount();
		// Counted on every onCreate. handleExit switches to the exit dialog once the count exceeds
		// 2.
		prefs.edit().putInt(playedCountKey, playedCount + 1).commit();

		try
		{
			// Check if the intent is for image view/send, if so, show it
			Intent sourceIntent = getIntent();
			String sourceType = sourceIntent.getType();
			if (sourceType != null)
			{
				if (sourceType.startsWith("image/"))
				{
					String action = sourceIntent.getAction();
					pendingUris = new ArrayList<Uri>();
					if (Intent.ACTION_SEND_MULTIPLE.equals(action))
					{
						// Returns null when the extra is absent. isEmpty then throws, and the
						// catch below ignores the intent.
						pendingUris = sourceIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					}
					else if (Intent.ACTION_SEND.equals(action))
					{
						pendingUris.add(sourceIntent.getParcelableExtra(Intent.EXTRA_STREAM));
					}
					else if (Intent.ACTION_VIEW.equals(action))
					{
						pendingUris.add(sourceIntent.getData());
					}
					
					if (!pendingUris.isEmpty())
					{
						// Reading the images needs the storage permission.
						if (checkStoragePermission(101))
						{
							// Without the permission, the request uses code 101, and
							// onRequestPermissionsResult calls openIntentUris once it is granted.
							openIntentUris();
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
		}

		// All touch events related the layout containing them go through this
		gestureDetector = new GestureDetector(this, new GestureHandler());
		touchListener = new PhotoTouchListener();
		findViewById(R.id.layoutPhotosContainer).setOnTouchListener(touchListener);

		((TextView)findViewById(R.id.txtAbout)).setText(Html.fromHtml("Get <font color='#ffff00'><b>iPhotoVR Pro</b></font> for Anim GIF, 3D JPS & more!"));
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Show initial contents of screen
		showCurrentPhoto(true, 0);

		// We will set a handler to detect toggling of system nav UI.
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new UiVisibilityListener());
	}

	// Makes sure system UI is hidden
	// after 5 seconds whenever it is shown.
	public class UiVisibilityListener implements
		View.OnSystemUiVisibilityChangeListener
	{
		/**
		 * SYSTEM_UI_FLAG_FULLSCREEN cleared in the new flags means the bars have become visible.
		 */
		@Override
		public void onSystemUiVisibilityChange(int i)
		{
			// When the system bars become visible
			if ((i & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
			{
				// Clear earlier kickoff and setup new.
				uiHideHandler.removeCallbacksAndMessages(null);
				// Only the latest re-hide stays pending, so showing the bars repeatedly does not
				// stack timers.
				uiHideHandler.postDelayed(new Runnable() {
					@Override
					public void run()
					{
						hideSystemUi();
					}
				}, 5000);
			}
		}
	}

	// Gesture handler. This helps detect touch gestures such as
	// swipes on the screen and handle accordingly. We also
	// handle edge nav and double tap for rotate in this.
	public class GestureHandler extends GestureDetector.SimpleOnGestureListener
	{
		public MotionEvent lastDownEvent = null;
		public boolean skipNextTap = false;

		// Remember the down event, used by onFling when its first event is null.
		@Override
		public boolean onDown(MotionEvent e)
		{
			lastDownEvent = e;
			return super.onDown(e);
		}

		// Handle swipe for next or previous.
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			try
			{
				// Sometimes MotionEvent is null. We get lastDownEvent instead.
				if (e1 == null)
					e1 = lastDownEvent;
				
				if ((e1 == null) || (e2 == null))
					return false;

				// diffX is positive for a rightward swipe, which goes to the previous photo. A
				// fling counts only with vertical travel under 200 px, horizontal travel of at
				// least 100 px and horizontal speed of at least 50 px/s.
				float diffX = e2.getX() - e1.getX();
				float diffY = e1.getY() - e2.getY();

				// We will do horizontal swipes only.
				if (Math.abs(diffY) < 200)
				{
					// Velocity slow => false
					if (Math.abs(velocityX) < 50)
						return false;

					// Distance swipe small => false
					if (Math.abs(diffX) < 100)
						return false;

					scheduleControlsHide(100);
					hideSystemUi();

					// Swipe right
					if (diffX > 0)
						showPreviousPhoto();
					// Swipe left
					else
						showNextPhoto();

					return true;
				}
			}
			catch (Exception ex)
			{
			}

			return false;
		}

		// Rotate clicked photo on double tap
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			// While navigation is locked, the button grid is not shown, so the double tap does not
			// bring up the controls.
			lockNavigation();

			skipNextTap = true;

			// rotate 90' on every double tap
			rotation = (rotation + 90) % 360;
			// Rotation steps through 0, 90, 180 and 270, then back to 0. Since the photo is
			// re-decoded from its Uri, each step applies to the image as its EXIF orientation stands.
			showCurrentPhoto(false, rotation);

			scheduleControlsHide(100);

			return true;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			super.onLongPress(e);
		}

		// Handle single click of image for edge navigation
		// and to show/hide about text & control grid etc.
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			// Ignore a regular click if user just did a double tap.
			if (skipNextTap)
			{
				// The skipNextTap is set to false in here so we can recognize 
				// regular clicks after a double tap has been detected.
				skipNextTap = false;

				return true;
			}

			// Edge Nav handling
			boolean edgeNavEnabled = prefs.getBoolean("EDGE_NAV", false);
			if (edgeNavEnabled)
			{
				// The edge zones are an eighth of the shorter screen side: 135 px at 1080. getRawX
				// is in screen coordinates, so the zones follow the screen, not the view.
				int edgeWidth = screenMinSide / 8;

				if (e.getRawX() < edgeWidth)
				{
					showPreviousPhoto();
					return true;
				}

				if (e.getRawX() > screenWidth - edgeWidth)
				{
					showNextPhoto();
					return true;
				}
			}

			// Visibility is read before stopSlideShow, because its refreshButtonGrid may show the
			// controls.
			boolean bControlsVisible = controlsVisible();

			stopSlideShow();

			// If controls are visible, hide them soon, else show about text and controls.
			if (bControlsVisible)
			{
				scheduleControlsHide(100);
			}
			else
			{
				showAbout(true);
			}
			return true;
		}		
	}

	// Release the media session and stop the slideshow.
	@Override
	public void onDestroy()
	{
		// Media session is used on Lollipop or higher.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			try
			{
				silencePlayer.release();
				silencePlayer = null;
			}
			catch (Exception ex)
			{ }

			if (mediaSession != null)
			{
				mediaSession.setActive(false);
				mediaSession.release();
				mediaSession = null;
			}
		}
		
		cancelSlideTimer();
		super.onDestroy();
	}

	// Volume keys and media keys navigate, if enabled in settings.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// With VOLUME_KEY_NAV off, keys get default handling, where volume keys change
		// STREAM_MUSIC as set in onCreate.
		if (!prefs.getBoolean("VOLUME_KEY_NAV", true))
			return super.onKeyDown(keyCode, event);

		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			|| (keyCode == KeyEvent.KEYCODE_HEADSETHOOK)
			|| (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY)
			|| (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE)
			|| (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
			|| (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT))
		{
			showNextPhoto();
			return true;
		}

		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS))
		{
			showPreviousPhoto();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;

		// Codes 101 (intent images) and 100 (picker) match the checkStoragePermission calls. A
		// denial does nothing.
		if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			if (requestCode == 101)
			{
				openIntentUris();
			}
			else if (requestCode == 100)
			{
				pickPhotos();
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	// Open viewing of requested files and or folder based on intent that
	// started this activity. This way we can use iPhotoVR as a generic viewer.
	public final void openIntentUris()
	{
		// Set null to action, to prevent re-opening again on settings activity etc.
		getIntent().setAction(null);

		if ((pendingUris != null) && (!pendingUris.isEmpty()))
		{
			// With a single image, browse all images of its folder.
			currentUri = pendingUris.get(0);
			// One Uri browses its whole folder; several Uris are kept as given. For example, three
			// shared images give a three-photo list.
			boolean singleSelect = (pendingUris.size() <= 1);
			folderUris = buildFolderList(pendingUris, !singleSelect);

			// Show the selected photo
			showCurrentPhoto(false, 0);
			scheduleControlsHide(300);
		}
	}

	@Override
	public void onStart() 
	{
		super.onStart();

		// Media session is used on Lollipop or higher.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// A start after a stop first releases the player and session of the earlier start.
			if (silencePlayer != null) silencePlayer.release();
			if (mediaSession != null) mediaSession.release();

			// Play a silent sound in a loop, so that media buttons are received.
			silencePlayer = MediaPlayer.create(this, R.raw.silence);
			silencePlayer.setLooping(true);
			silencePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			silencePlayer.setVolume(1.0f, 1.0f);
			silencePlayer.start();

			// Setup media playback state to play. this will be used to do callbacks.
			mediaSession = new MediaSession(this, "MainActivity");
			mediaSession.setCallback(new MediaButtonCallback());

			// Declaring a playing state with these actions lets play, pause and skip buttons reach
			// MediaButtonCallback.
			PlaybackState.Builder state = new PlaybackState.Builder()
				.setActions(
					PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
					| PlaybackState.ACTION_PLAY_PAUSE
					| PlaybackState.ACTION_SKIP_TO_NEXT
					| PlaybackState.ACTION_SKIP_TO_PREVIOUS)
				.setActiveQueueItemId(0)
				.setState(PlaybackState.STATE_PLAYING, 0, 1.0f);

			mediaSession.setPlaybackState(state.build());
			mediaSession.setActive(true);
		}
	}

	// We will use the MediaSession callback to get media buttons,
	// for navigation using headset or remote buttons.
	public class MediaButtonCallback extends MediaSession.Callback
	{
		@Override
		public boolean onMediaButtonEvent(Intent mediaButtonIntent)
		{
			String intentAction = mediaButtonIntent.getAction();
			if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction))
			{
				KeyEvent keyEvent = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

				// Only key-down acts, so one press moves one photo. Play, pause and play/pause all
				// mean next.
				if ((keyEvent != null) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN))
				{
					int keyCode = keyEvent.getKeyCode();
					boolean nextRequested = 
						(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY)
						|| (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE)
						|| (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);

					if (nextRequested || (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT))
						showNextPhoto();
					else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS)
					{
						showPreviousPhoto();
						return true;
					}
				}
			}

			return super.onMediaButtonEvent(mediaButtonIntent);
		}	
	}

	@Override
	public void onResume()
	{
		// With no photo, the about text and controls stay until dismissed, since autoHideUi is
		// false.
		if (currentUri == null) 
			showAbout(false);

		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		hideSystemUi();
		// The size is read again because width and height swap on rotation. The photo is
		// re-decoded for the new target, which also resets rotation to 0.
		updateScreenSize();
		((TextView)findViewById(R.id.txtAbout)).setText(Html.fromHtml("Get <font color='#ffff00'><b>iPhotoVR Pro</b></font> for Anim GIF, 3D JPS & more!"));

		// Refresh view to adjust contents to new dimensions
		showCurrentPhoto(false, 0);
	}

	// Used to hide system UI when asked by other methods.
	public final void hideSystemUi()
	{
		// With IMMERSIVE (not sticky), bars swiped in stay until hidden again, which is why
		// UiVisibilityListener hides them after 5 seconds.
		getWindow().
			getDecorView().setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE);
	}

	public class PhotoTouchListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// The gesture detector handles swipe and click handling
			if (gestureDetector.onTouchEvent(event))
				return true;
			
			return false;
		}	
	}

	// Remote input is checked before normal dispatch, so keys it maps never reach onKeyDown.
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Handle navigation input from remotes, keyboards etc.
		if (handleRemoteInput(event))
			return true;
		
		// Pass unprocessed events to next level.
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event)
	{
		// Handle navigation input from remotes, joysticks etc.
		if (handleRemoteInput(event))
			return true;
		
		// Pass unprocessed events to next level.
		return super.dispatchGenericMotionEvent(event);
	}

	public final boolean handleRemoteInput(InputEvent event)
	{
		// Keys are mapped to navigation only from a D-pad source (remotes, keyboards and gamepads
		// with arrow keys); motion events, such as a joystick's hat, are judged by their axes below.
		boolean remoteDetected = ((event.getSource() & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD) || (event instanceof MotionEvent);
		// Other keys return false. They go on to normal dispatch and then onKeyDown.
		if (!remoteDetected)
			return false;
		
		// 0 = up, 1 = left, 2 = right, 3 = down, 4 = center
		// Each event is judged on its own. Only a hat axis at exactly -1 or 1 sets a direction;
		// any other motion, such as a hat's release, sets none.
		dpadState.index = -1;
		if (event instanceof MotionEvent) 
		{
			MotionEvent motionEvent = (MotionEvent) event;
			
			float xaxis = motionEvent.getAxisValue(MotionEvent.AXIS_HAT_X);
			float yaxis = motionEvent.getAxisValue(MotionEvent.AXIS_HAT_Y);
			
			if(Float.compare(xaxis, -1.0f) == 0)
			{
				// left
				dpadState.index = 1;
			}
			else if(Float.compare(xaxis, 1.0f) == 0)
			{
				// right
				dpadState.index = 2;
			}
			else if(Float.compare(yaxis, -1.0f) == 0)
			{
				// up
				dpadState.index = 0;
			}
			else if(Float.compare(yaxis, 1.0f) == 0)
			{
				// down
				dpadState.index = 3;
			}
		} 
		else if ((event instanceof KeyEvent) && (((KeyEvent) event).getAction() == KeyEvent.ACTION_DOWN))
		{
			KeyEvent keyEventTrackpad = (KeyEvent) event;
			
			if (keyEventTrackpad.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT)
				dpadState.index = 1;
			else if (keyEventTrackpad.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)
				dpadState.index = 2;
			else if (keyEventTrackpad.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)
				dpadState.index = 0;
			else if (keyEventTrackpad.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)
				dpadState.index = 3;
			else if (keyEventTrackpad.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)
				dpadState.index = 4;
		}
		
		// Only the direction found in this event is acted on; a key's release sets none.
		// Left and down go back; up, right and center go forward. Returning true consumes the
		// event, so it reaches neither onKeyDown nor the views.
		switch (dpadState.index)
		{
			case 1:
			case 3:
				showPreviousPhoto();
				return true;

			case 0:
			case 2:
			case 4:
				showNextPhoto();
				return true;
		}
		
		return false;
	}
	
	// Handlers for various button clicks
	public void btnPickClicked(View v)
	{
		pickPhotos();
	}

	public void pickPhotos()
	{
		// stop slideshow, else a slide may load.
		stopSlideShow();
		if (!checkStoragePermission(100))
			return;

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); 

		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, 1001);

		// start timer for hiding menu buttons.
		scheduleControlsHide(100);
	}

	public void btnSlideShowClicked(View v)
	{
		if (currentUri == null)
		{
			showToast("No image loaded");
			return;
		}

		if (slideshowRunning)
		{
			stopSlideShow();
			return;
		}

		// With folderUris null the slideshow still starts, but getNextUri returns null and no
		// slide changes.
		if (folderUris != null)
		{
			if (folderUris.size() < 2) 
			{
				showToast("No more images in folder for Slideshow");
				return;
			}
		}

		// Cancel the existing and start new timers
		cancelSlideTimer();
		scheduleControlsHide(100);

		showToast("Starting SlideShow...");

		// Interval in milliseconds.
		String interval = prefs.getString("SLIDESHOW_INTERVAL", "5000");
		// The interval is stored as a string of milliseconds. It must parse as a long and be
		// positive, because parseLong and scheduleAtFixedRate throw otherwise. The default "5000"
		// shows the first slide after 5 seconds, then one every 5 seconds.
		long sleepInterval = Long.parseLong(interval);

		// Add recurring timer task 
		slideshowTimer = new Timer();
		// A cancelled Timer cannot be scheduled again, so each start creates a new one.
		slideshowTimer.scheduleAtFixedRate(new SlideShowTask(), sleepInterval, sleepInterval);

		slideshowRunning = true;

		refreshButtonGrid();
	}

	public void btnStretchClicked(View v)
	{ 
		// Cycle between NONE, FILL and CROP modes.
		if (stretchMode == 0)
		{
			stretchMode = 1;
			showToast("Stretch Mode: FILL");
		}
		else if (stretchMode == 1)
		{
			stretchMode = 2;
			showToast("Stretch Mode: CROP");
		}
		else
		{
			stretchMode = 0;
			showToast("Stretch Mode: NONE");
		}
		prefs.edit().putInt("STRETCH", stretchMode).commit();

		// Only the scale type changes, so the bitmap is kept. Modes cycle 0, 1, 2, 0; any other
		// stored value goes to 0.
		showCurrentPhoto(true, 0);
	}

	public void btnTypeClicked(View v)
	{
		// Toggle between Side-by-Side and normal view
		if (viewMode == 0)
		{
			viewMode = 1;
			showToast("Side-by-Side view OFF");
		}
		else
		{
			viewMode = 0;
			showToast("Side-by-Side view ON");
		}

		prefs.edit().putInt("TYPE", viewMode).commit();
		updateDividerLine();
		// Re-decodes because the target width halves or doubles with viewMode.
		showCurrentPhoto(false, 0);
	}

	public void btnZoomInClicked(View v)
	{
		int zoom = getPhotoZoom();
		// Zoom moves in steps of 5 between 60 and 100 percent. Only the layout width changes, so
		// the bitmap is kept.
		if (zoom < 100)
		{
			zoom = zoom + 5;
			prefs.edit().putInt("PHOTO_ZOOM", zoom).commit();
			showCurrentPhoto(true, 0);
		}
	}

	public void btnZoomOutClicked(View v)
	{
		int zoom = getPhotoZoom();
		if (zoom > 60)
		{
			zoom = zoom - 5;
			prefs.edit().putInt("PHOTO_ZOOM", zoom).commit();
			showCurrentPhoto(true, 0);
		}
	}

	public void btnSettingsClicked(View v)
	{
		stopSlideShow();

		Intent showSettings = new Intent(this, SettingsActivity.class);
		startActivityForResult(showSettings, 100);
	}

	/* Show about / hide about related methods */

	// Hide about text and controls after the given delay.
	public void scheduleControlsHide(int delay)
	{
		// Removing the earlier post first means only the latest request counts. A later 100 ms
		// hide replaces a pending 8000 ms one, and the reverse.
		photoLayout.removeCallbacks(hideUiRunnable);
		photoLayout.postDelayed(hideUiRunnable, delay);
	}

	// Show the button grid that fits the current view mode
	public final void showControls()
	{
		// Both grids are hidden first, so at most the grid matching viewMode is visible.
		hideViews(R.id.gridButtons, R.id.gridButtonsSBS);
		// Do not show the controls while navigation is locked.
		if (!navLocked)
		{
			if (viewMode == 0)
				showViews(R.id.gridButtonsSBS);
			else
				showViews(R.id.gridButtons);
		}
	}

	// A utility method that allow showing 1 or more views
	public void showViews(int... resIds)
	{
		for (int i: resIds)
		{
			View v = findViewById(i);
			v.setVisibility(View.VISIBLE);
		}
	}

	// A utility method that allow hiding 1 or more views
	public void hideViews(int... resIds)
	{
		for (int i: resIds)
		{
			View v = findViewById(i);
			v.setVisibility(View.GONE);
		}
	}

	public void showAbout(boolean autoHideUi)
	{
		// Show about text
		showViews(R.id.layoutAbout);

		// Show controls will be displayed only if navLocked is false.
		showControls();
		
		// Make sure stuff is hidden eventually.
		if (autoHideUi)
			scheduleControlsHide(8000);
	}

	// Call to stop timers and reset values
	public void stopSlideShow()
	{
		cancelSlideTimer();
		slideshowRunning = false;
		refreshButtonGrid();
	}
	
	// Lock navigation for half a second.
	public final void lockNavigation()
	{
		lockHandler.removeCallbacksAndMessages(null);
		// navLocked lasts 500 ms. While it is set, showControls and refreshButtonGrid do not show
		// the button grid.
		navLocked = true;
		lockHandler.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				navLocked = false;
			}
		}, 500);
	}
	
	// Cancel the slideshow timer
	public void cancelSlideTimer()
	{
		if (slideshowTimer != null)
			slideshowTimer.cancel();

		slideshowTimer = null;
	}

	// Show the next photo on the UI thread.
	public class SlideShowTask extends TimerTask 
	{
		@Override
		public void run() 
		{
			// TimerTask runs on the Timer's own thread. The photo change is posted to the UI
			// thread because it touches views.
			runOnUiThread(new Runnable() {
				public void run()
				{
					// Each slide is decoded on demand by showCurrentPhoto(false, 0), and both
					// preloads are rebuilt around it. A null next Uri leaves the photo unchanged.
					Uri nxt = getNextUri();
					if (nxt != null)
					{
						currentUri = nxt;
						showCurrentPhoto(false, 0);
						preloadNext();
						preloadPrevious();
					}
				}
			});
		}
	}
	
	// Back shows about text and controls; if controls are already visible, it exits.
	@Override
	public void onBackPressed()
	{
		// Read before stopSlideShow, since its refreshButtonGrid can make the grid visible. A
		// first back press shows the controls; a back press while they are visible leads to exit.
		boolean bControlsVisible = controlsVisible();

		// Always stop slideshow, user pressed back.
		stopSlideShow();

		if (bControlsVisible)
		{
			handleExit();
			return;
		}

		showAbout(true);
	}
	
	// Shows the exit dialog, or exits on a second back press.
	public final void handleExit()
	{
		// If played enough, show exit dialog
		int playedCount = getPlayedCount();
		// After more than two launches, back always opens the exit dialog. Before that, a second
		// press within 2 seconds exits.
		if (playedCount > 2)
		{
			showExitDialog();
			return;
		}

		if (getPlayedCount() > 2)
			showExitDialog();
		else
		{
			if (exitPending)
			{
				finish();
				// Ending the process also clears the static folderUris, so it does not carry over
				// to the next launch.
				System.exit(0);
			}
			else
			{
				exitPending = true;
				Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show();

				// Reset the exit flag after 2 seconds.
				new Handler().postDelayed(new ClearBusyTask(this), 2000);
			}
		}
	}

	public void updateScreenSize()
	{
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics windowDim = new DisplayMetrics();
		display.getMetrics(windowDim);

		screenWidth = windowDim.widthPixels;
		screenHeight = windowDim.heightPixels;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			try
			{
				// Raw display size through reflection on older versions
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				screenWidth = (Integer) mGetRawW.invoke(display);
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				screenHeight = (Integer) mGetRawH.invoke(display);
			} 
			catch (Exception e) 
			{
			}
		}

		// include navbar
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			try
			{
				Point realSize = new Point();
				// getRealSize includes the navigation bar area, which the immersive layout also
				// covers. If reflection fails, widthPixels and heightPixels stay.
				Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
				screenWidth = realSize.x;
				screenHeight = realSize.y;
			}
			catch (Exception ex)
			{
			}
		}

		screenMinSide = Math.min(screenWidth, screenHeight);
	}

	// Refresh the set of buttons in the grid based on currently playing stuff
	public final void refreshButtonGrid()
	{
		// Each label, icon and enabled array must match the positions in the click switch below:
		// position 6 is zoom out in SBS and exit otherwise. viewTypeIcons takes viewMode 0..1 and
		// stretchIcons takes stretchMode 0..2; other stored values throw
		// ArrayIndexOutOfBoundsException.
		String[] normmodeLabels = { "open", "mode", slideshowRunning ? "stop" : "play", "stretch", "help", "prefs", "exit" };
		int[] normmodeIcons = { R.drawable.ic_folder_open, viewTypeIcons[viewMode], slideshowRunning ? R.drawable.ic_stop : R.drawable.ic_play, stretchIcons[stretchMode], R.drawable.ic_help, R.drawable.ic_settings, R.drawable.ic_exit };
		boolean[] normmodeEnabled = { false, viewMode == 0, false, stretchMode > 0, false, false, false };

		final String[] sbsLabels = { "open", "mode", slideshowRunning ? "stop" : "play", "stretch", "help", "prefs", "smaller", "bigger", "exit" };
		int[] sbsIcons = { R.drawable.ic_folder_open, viewTypeIcons[viewMode], slideshowRunning ? R.drawable.ic_stop : R.drawable.ic_play, stretchIcons[stretchMode], R.drawable.ic_help, R.drawable.ic_settings, R.drawable.ic_zoom_out, R.drawable.ic_zoom_in, R.drawable.ic_exit };
		boolean[] sbsmodeEnabled = { false, viewMode == 0, false, stretchMode > 0, false, false, false, false, false };

		boolean sbsMode = (viewMode == 0);
		GridView mainGrid = findViewById(sbsMode ? R.id.gridButtonsSBS : R.id.gridButtons);

		if (sbsMode)
		{
			// The SBS grid is a third of the screen wide, for example 640 of 1920 px, and its 9
			// buttons in 3 columns make 3 rows. Normal mode puts 7 buttons in one row.
			int unitWidth = screenWidth / 3;
			for (int gridId : new int[] { R.id.gridButtonsSBS })
			{
				// Size the SBS grid to a third of the screen width
				View gridContainer = findViewById(gridId);
				ViewGroup.LayoutParams lp = gridContainer.getLayoutParams();
				if (unitWidth != 0)
					lp.width = unitWidth;
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				gridContainer.setLayoutParams(lp);
			}

			mainGrid.setNumColumns(3);
		}
		else
			mainGrid.setNumColumns(7);

		boolean drawLabels = true;
		boolean drawIcons = true;
		ToolbarGridAdapter gridAdapter = new ToolbarGridAdapter(appContext, (sbsMode ? sbsLabels : normmodeLabels), (sbsMode ? sbsIcons : normmodeIcons), (sbsMode ? sbsmodeEnabled : normmodeEnabled), drawLabels, drawIcons);
		mainGrid.setAdapter(gridAdapter);

		mainGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> listview, View selectedView, int position, long id)
			{
				switch (position)
				{
					case 0:
						btnPickClicked(null);
						break;
					case 1:
						btnTypeClicked(null);
						break;
					case 2:
						btnSlideShowClicked(null);
						break;
					case 3:
						// Let the user pick a stretch mode from a list
						MenuRowAdapter stretchAdapter = new MenuRowAdapter(MainActivity.this, stretchLabels, stretchIcons, screenMinSide / 20, screenMinSide / 10, stretchMode);
						AlertDialog.Builder stretchBuilder = new AlertDialog.Builder(MainActivity.this);
						stretchBuilder.setTitle("Set Photo Stretch Mode");
						stretchBuilder.setAdapter(stretchAdapter, new StretchClickListener(MainActivity.this));
						stretchBuilder.show();
						break;
					case 4:
						String aboutText = "<b>ABOUT</b><br>View any photo in SBS or Normal mode. For viewing in Side-by-Side (SBS) mode use a VR Headset such as Google Cardboard.<b>SLIDESHOW</b><br>It supports SlideShow of photos in a folder. To enable slideshow select multiple photos. In older phones, you may be able to do slideshow of all images in the folder even if you select only one image. You can also send one or more photos from an external File Manager/Explorer app to the iPhotoVR app. You may need to long click a file in the picker to activate multi select mode.<br><br><b>FORMATS</b><br>It supports image formats supported by your phone's OS such as jpg and png. If you require support for Animated GIFs or 3D JPS photos, please upgrade to <a href='" + getString(R.string.buy_url) + "'>iPhotoVR Pro</a>. If you are not able to pick images from gallery, use a File Manager app to pick files.<br><br><b>CONTROLS</b><br>Swipe screen to see more photos in the folder, if present. You can also enable volume keys or edge touch navigation in Settings. If using bluetooth headset use play button to go to next photo. The skip next/previous buttons may also be used if present. To rotate the image by 90 degrees, double tap the picture. Finer rotation and zooming options are available in <a href='" + getString(R.string.buy_url) + "'>iPhotoVR Pro</a>.<br><br><b>VR HEADSET</b><br>Side-by-Side (SBS) modes are meant for watching through a VR Headset. Before inserting your phone in the VR Headset, ensure that the SBS mode is turned ON. Align the center line exactly with the center of the VR Headset. Use the zoom in/out buttons to adjust the width of the screen to match your viewer. Press the Play button to start the Slideshow mode. You may want to lock the screen rotation before inserting it in the headset. If you want to control the navigation manually, connect a OTG usb mouse, a bluetooth mouse or a bluetooth headphone.<br><br><b>MORE</b><br>You can share one or more images to be viewed in iPhotoVR from other apps. This feature can be used to open only selective images, such as from a file manager app.";

						// Show the dialog, and have it display the help text
						AlertDialog alert = new AlertDialog.Builder(appContext).setTitle("iPhotoVR Help").setIcon(R.drawable.ic_launcher).setMessage(Html.fromHtml(aboutText)).setPositiveButton("CLOSE", null).show();

						// Enable links to be clickable.
						TextView textView = alert.findViewById(android.R.id.message);
						// LinkMovementMethod lets the anchors in the help text open when tapped.
						textView.setMovementMethod(new LinkMovementMethod());

						break;
					case 5:
						btnSettingsClicked(null);
						break;
					case 6:
						if (sbsMode)
							btnZoomOutClicked(null);
						else
							handleExit();
						break;
					case 7:
						btnZoomInClicked(null);
						break;
					case 8:
						handleExit();
						break;
				}
			}
		});

		// Show the grid, unless a slideshow is running or navigation is locked.
		if ((!slideshowRunning) && (!navLocked))
			showControls();
	}

	public void updateDividerLine()
	{
		if (viewMode == 1)
			hideViews(R.id.dividerLine);
		else
			showViews(R.id.dividerLine);

		// Prompt controls to update
		refreshButtonGrid();
	}

	public void txtAboutClicked(View v)
	{
		openStoreLink(R.string.buy_url);
	}

	public void imgShareClicked(View v)
	{
		try
		{
			// Create the new Intent using the 'Send' action.
			Intent share = new Intent(Intent.ACTION_SEND);

			// Set the MIME type
			share.setType("text/plain");

			// Add the share text to the Intent.
			share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_url));

			// Let the user pick the app to share with.
			startActivity(Intent.createChooser(share, "Share via"));
		}
		catch (Exception ex)
		{
			Toast.makeText(this, "Unable to share app", Toast.LENGTH_SHORT).show();
		}
	}

	public void imgRateClicked(View v)
	{
		openStoreLink(R.string.rate_url);
	}

	// Utility method to open a link in the market app
	public final void openStoreLink(int resourceId)
	{
		String linkUrl = getString(resourceId);
		try
		{ 
			Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
			// If the Play Store app is absent, startActivity throws, and the catch leaves the tap
			// without effect.
			linkIntent.setPackage("com.android.vending");
			appContext.startActivity(linkIntent);
		}
		catch (Exception ex)
		{ 
		}
	}

	public final int getPhotoZoom()
	{
		return prefs.getInt("PHOTO_ZOOM", 100);
	}

	public final int getPlayedCount()
	{
		return prefs.getInt(playedCountKey, 0);
	}

	// Exit dialog, showing a promoted app.
	public final void showExitDialog()
	{
		// Inflate the dialog as custom view
		View messageView = View.inflate(appContext, R.layout.exit_dialog, null);
		ImageView image = messageView.findViewById(R.id.imgExitLogo);
		ImageView exitCancel = messageView.findViewById(R.id.imgExitCancel);
		ImageView exitOK = messageView.findViewById(R.id.imgExit);

		// Get screen dimensions, to compute the sizing of diff images.
		DisplayMetrics windowDim = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(windowDim);

		int screenHeight = windowDim.heightPixels;
		int screenWidth = windowDim.widthPixels;
		int minSide = Math.min(screenWidth, screenHeight);

		// Set sizes of logos
		int logoWidth = 6 * minSide / 10;
		int logoHeight = 528 * logoWidth / 309;
		setViewSize(image, logoHeight, logoWidth);

		int iconSize = minSide / 7;
		setViewSize(exitOK, 0, iconSize);
		setViewSize(exitCancel, 0, iconSize);

		// Try to set image from downloaded image
		if (promoInfo.bitmap != null)
			image.setImageBitmap(promoInfo.bitmap);
		else
			image.setImageResource(promoInfo.imageResId);

		// Create the dialog; it is shown once its show listener is set, below.
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setView(messageView)
			.create();

		image.setOnClickListener(new View.OnClickListener()
		{ 
			public void onClick(View v)
			{
				dialog.dismiss();
				// An empty packageName opens the publisher search page instead of an app page.
				String urlToShow = promoInfo.packageName.isEmpty() ? "https://play.google.com/store/search?q=pub:ExampleStudio" : "https://play.google.com/store/apps/details?id=" + promoInfo.packageName;

				try 
				{
					Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToShow));
					linkIntent.setPackage("com.android.vending");
					// setPackage limits the link to the Play Store app. If that app is missing,
					// the exception is swallowed and finish still runs.
					appContext.startActivity(linkIntent);
				}
				catch (Exception ex) 
				{
				}

				finish(); 
			}
		});

		messageView.findViewById(R.id.imgExitCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) 
			{ 
				dialog.dismiss(); 
			}
		});

		messageView.findViewById(R.id.imgExit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) 
			{ 
				dialog.dismiss();
				finish(); 
			}
		});
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				// Sized in onShow because the message view width is known only after layout. A
				// width of 960 gives a padding of 30 and an image of 900 by 526.
				int rawWidth = messageView.getWidth();
				int paddingSize = rawWidth / 32;
				int imageWidth = rawWidth - (2 * paddingSize);
				setViewSize(image, imageWidth, imageWidth * 309 / 528);
			 
				// Set padding on image parent container, so that logo is not behind buttons like cancel.
				((LinearLayout)(image.getParent())).setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
			}
		});
		dialog.show();

	}

	public void setViewSize(View v, int width, int height)
	{
		ViewGroup.LayoutParams lp = v.getLayoutParams();

		// A value of zero or less leaves that dimension as laid out, which is how callers keep one
		// side.
		if (width > 0)
			lp.width = width;

		if (height > 0)
			lp.height = height;

		v.setLayoutParams(lp);
	}

	// Handles the result of the photo picker and the return from settings.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1001) 
		{
			if (resultCode == RESULT_OK)
			{
				// Multiple selected images are browsed as they are; a single image brings its folder.
				if (data == null)
					return;

				ArrayList<Uri> multiUris = new ArrayList<Uri>();
				ClipData clipData = data.getClipData();
				if ((clipData != null) && (clipData.getItemCount() > 0))
				{
					for (int i = 0; i < clipData.getItemCount(); i++)
					{
						Uri selectedUri = clipData.getItemAt(i).getUri();
						multiUris.add(selectedUri);
					}

					folderUris = (ArrayList<Uri>) multiUris.clone();
					currentUri = folderUris.get(0);
				}
				else
				{
					currentUri = data.getData();
					// Resolving the path turns a picker Uri into a file Uri, so buildFolderList
					// can list its folder. When no file is found, the original Uri is passed on.
					// currentUri keeps the picker Uri, and currentIndex matches it by path.
					String imagePath = resolvePath(currentUri);
					if ((imagePath != null) && (new File(imagePath).exists()))
						multiUris.add(Uri.fromFile(new File(imagePath)));
					else
						multiUris.add(currentUri);

					folderUris = buildFolderList(multiUris, false);
				}

				showCurrentPhoto(false, 0);
				// The preloads start after the photo is shown, so they are picked relative to the
				// new currentUri.
				preloadNext();
				preloadPrevious();
				scheduleControlsHide(1000);
			}
		}
		else if (requestCode == 100) // Returning from settings
		{
			if (currentUri == null)
				showAbout(false);
			else
			{
				// Redraws with the kept bitmap so zoom and background preferences apply. Both
				// preloads are rebuilt, since their picks depend on RANDOM_SLIDES.
				showCurrentPhoto(true, 0);
				preloadNext();
				preloadPrevious();
			}
		}
	}

	// Drop the preloaded next and/or previous photo
	public void clearCache(boolean next, boolean previous)
	{
		if (next)
		{
			// This removes preload runnables that have not started yet, and cancels an AsyncTask
			// already running, so that it never sets the Uri and bitmap.
			nextLoadHandler.removeCallbacksAndMessages(null);
			if (nextTask != null) nextTask.cancel(false);
			nextUri = null;
			if (nextBitmap != null)
			{
				nextBitmap.recycle();
				nextBitmap = null;
			}
		}

		if (previous)
		{
			prevLoadHandler.removeCallbacksAndMessages(null);
			if (prevTask != null) prevTask.cancel(false);
			prevUri = null;
			if (prevBitmap != null)
			{
				prevBitmap.recycle();
				prevBitmap = null;
			}
		}

	}

	// Call this to preload the previous photo in background.
	public void preloadPrevious()
	{
		clearCache(false, true);

		// getPreviousUri is read when this runnable runs on the main thread, not when
		// preloadPrevious is called. With RANDOM_SLIDES it is a random pick, and that pick is the
		// photo shown on the next back step.
		prevLoadHandler.post(new Runnable() {
			@Override
			public void run()
			{
				// Decode the previous photo in a background task
				final Uri newUri = getPreviousUri();
				if (newUri != null)
					prevTask = new AsyncTask<Void, Void, Bitmap>()
					{  
						@Override
						protected Bitmap doInBackground(Void... params)
						{
							try
							{
								// The decode is handed to prevUri and prevBitmap in onPostExecute,
								// on the UI thread, unless clearCache cancelled the task. A failed
								// decode leaves prevBitmap null, and navigation then decodes on
								// demand.
								Bitmap decoded = decodeScaledBitmap(newUri);
								Bitmap transformed = ImageUtils.applyExifRotation(appContext, newUri, decoded);
								if (transformed != null)
									decoded = transformed;
								return decoded;
							}
							catch (Exception ex)
							{ 
							}

							return null;
						}

						@Override
						protected void onPostExecute(Bitmap decoded)
						{
							prevUri = newUri;
							prevBitmap = decoded;
						}

					}.execute();
			}
		});
	}

	// Call this to preload the next photo in background.
	public void preloadNext()
	{
		clearCache(true, false);

		// The Uri is chosen when the runnable runs, relative to currentUri at that time.
		nextLoadHandler.post(new Runnable() {
			@Override
			public void run()
			{
				// Decode the next photo in a background task
				final Uri newUri = getNextUri();
				if (newUri != null)
				{
					nextTask = new AsyncTask<Void, Void, Bitmap>()
					{  
						@Override
						protected Bitmap doInBackground(Void... params)
						{
							try
							{
								// nextUri and nextBitmap are set together in onPostExecute, unless
								// clearCache cancelled the task. showNextPhoto uses the cache only
								// when both are non-null.
								Bitmap decoded = decodeScaledBitmap(newUri);
								Bitmap transformed = ImageUtils.applyExifRotation(appContext, newUri, decoded);
								if (transformed != null)
									decoded = transformed;
								return decoded;
							}
							catch (Exception ex)
							{ 
							}

							return null;
						}

						@Override
						protected void onPostExecute(Bitmap decoded)
						{
							nextUri = newUri;
							nextBitmap = decoded;
						}

					}.execute();
				}
			}
		});
	}

	// Call this method to recycle the bitmap resources.
	public void clearCurrentBitmap()
	{
		try
		{
			if (currentBitmap != null)
			{
				leftPhoto.setImageBitmap(null);
				rightPhoto.setImageBitmap(null);
				// The views drop the bitmap before it is recycled, so they never draw a recycled
				// bitmap.
				currentBitmap.recycle();
			}
		}
		catch (Exception ex)
		{ }

		currentBitmap = null;
	}

	public void showNextPhoto()
	{
		lockNavigation();

		try
		{
			// Use the next bitmap if it is ready. if not, load it with decodeScaledBitmap. 
			if ((nextUri != null) && (nextBitmap != null))
			{
				// Drops a previous-photo preload still queued on its handler or decoding in its
				// AsyncTask, so it cannot replace prevUri and prevBitmap after they are set below.
				clearCache(false, true);

				// Keep the currently loaded uri and bitmap as the previous photo
				prevUri = currentUri;
				// The current bitmap is copied before clearCurrentBitmap recycles it. nextBitmap
				// is copied because preloadNext below recycles it through clearCache. In another
				// order, the cache or a view would end up holding a recycled bitmap.
				prevBitmap = copyBitmap(currentBitmap);

				// Free up memory resources from currently loaded bitmap
				clearCurrentBitmap();
				currentBitmap = copyBitmap(nextBitmap);
				currentUri = nextUri;
				// keepBitmap is true, so the copied bitmap is shown as it is, with the EXIF
				// rotation the preload applied. The rotation field goes back to 0.
				showCurrentPhoto(true, 0);
				preloadNext();
				return;
			}

			// When no preload is ready, showCurrentPhoto decodes the photo from its Uri on the UI
			// thread. Both preloads are then rebuilt around it.
			Uri nextUri = getNextUri();
			if (nextUri != null)
			{
				currentUri = nextUri;
				showCurrentPhoto(false, 0);
				preloadNext();
				preloadPrevious();
			}
		}
		catch (Exception ex)
		{
		}
	}

	public void showPreviousPhoto()
	{
		lockNavigation();

		try
		{
			// Use the prev bitmap if it is ready. if not, load it with decodeScaledBitmap. 
			if ((prevUri != null) && (prevBitmap != null))
			{
				clearCache(true, false);

				// Keep the currently loaded uri and bitmap as the next photo
				nextUri = currentUri;
				// This mirrors showNextPhoto. The current bitmap is copied before it is recycled,
				// and prevBitmap is copied because preloadPrevious recycles it.
				nextBitmap = copyBitmap(currentBitmap);

				// Free up memory resources from currently loaded bitmap
				clearCurrentBitmap();
				currentBitmap = copyBitmap(prevBitmap);
				currentUri = prevUri;
				showCurrentPhoto(true, 0);
				preloadPrevious();
				return;
			}

			Uri prevUri = getPreviousUri();
			if (prevUri != null)
			{
				currentUri = prevUri;
				showCurrentPhoto(false, 0);
				preloadPrevious();
				preloadNext();
			}
		}
		catch (Exception ex)
		{
		}
	}

	// Utility method to create a copy of a bitmap
	public Bitmap copyBitmap(Bitmap original)
	{
		if (original == null)
			return null;

		// The copy is always ARGB_8888 at 4 bytes per pixel, whatever the source config. A
		// 2000x1500 image takes about 12 MB.
		Bitmap copy = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888); 
		Canvas canvas = new Canvas(copy);
		canvas.drawBitmap(original, 0, 0, null);

		return copy;
	}

	public boolean checkStoragePermission(int requestCode)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;

		// Below API 23 the permission is granted at install. On false the caller must stop; the
		// work resumes in onRequestPermissionsResult with the same requestCode.
		if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			String[] permList = { Manifest.permission.READ_EXTERNAL_STORAGE, };
			requestPermissions(permList, requestCode);
			return false;
		}

		return true;
	}

	// Refresh the photo views. The bitmap is decoded again from currentUri
	// unless keepBitmap is set; a freshly decoded bitmap is turned by its EXIF orientation, as the
	// preloads are, then rotated by forceRotation.
	public void showCurrentPhoto(boolean keepBitmap, int forceRotation)
	{
		// Hide system UI
		hideSystemUi();

		// Refresh the main grid
		refreshButtonGrid();

		// Resize the layout used by the image views
		int zoomAmount = getPhotoZoom();
		// Zoom narrows the photo layout: 1920 px at zoom 80 gives 1536. A width of 0 leaves the
		// layout params unchanged.
		int layoutWidth = screenWidth * zoomAmount / 100;

		for (View v: new View[] { photoLayout })
		{
			ViewGroup.LayoutParams imgLp = v.getLayoutParams();
			if (layoutWidth != 0)
				imgLp.width = layoutWidth;

			v.setLayoutParams(imgLp);
		}

		// Nothing loaded yet
		if (currentUri == null)
			return;

		// Rotation is absolute. A re-decode always starts from the EXIF-turned image, so asking for
		// 90 and then 180 shows 180°, not 270°. With keepBitmap the bitmap is not rotated, yet the
		// field still takes forceRotation.
		this.rotation = forceRotation;

		photoLayout.setBackgroundColor(Color.TRANSPARENT);

		// Reload the current photo
		if (!keepBitmap)
		{
			// Before a fresh decode, the old bitmap is released by the views and then recycled.
			clearCurrentBitmap();

			currentBitmap = decodeScaledBitmap(currentUri);
			if (currentBitmap != null)
				currentBitmap = ImageUtils.applyExifRotation(appContext, currentUri, currentBitmap);

			// Apply asked rotation
			if ((this.rotation != 0) && (currentBitmap != null))
			{
				try
				{
					if (!currentBitmap.isRecycled())
					{
						Matrix matrix = new Matrix();
						matrix.postRotate(this.rotation);
						Bitmap transformed = Bitmap.createBitmap(currentBitmap, 0, 0, currentBitmap.getWidth(), currentBitmap.getHeight(), matrix, true);
						if (transformed != null)
							currentBitmap = transformed;
					}
				}
				catch (Exception ex)
				{ 
				}
			}
		}

		// Figure out the background color. we will use the top left pixel.
		boolean useDynamicBkg = prefs.getBoolean("DYNAMIC_BKG", true);
		int bkgColor = Color.BLACK;
		try
		{
			if ((useDynamicBkg) && (currentBitmap != null))
			{
				// The top-left pixel sets the surrounding colour. A value of 0 (fully transparent
				// black) falls back to BLACK, and so does a failing getPixel, through the catch.
				int bitmapColor = currentBitmap.getPixel(0, 0);
				bkgColor = (bitmapColor != 0) ? bitmapColor : Color.BLACK;
			}
		}
		catch (Exception ex) 
		{ }

		// Set background to main layout, to match that in loaded photo.
		mainLayout.setBackgroundColor(bkgColor);

		switch (stretchMode)
		{
			case 0:
				leftPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
				rightPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
				break;
			case 1:
				leftPhoto.setScaleType(ImageView.ScaleType.FIT_XY);
				rightPhoto.setScaleType(ImageView.ScaleType.FIT_XY);
				break;
			case 2:
				leftPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
				rightPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
				break;
		}

		// Show the bitmap.
		leftPhoto.setImageBitmap(currentBitmap);
		// viewMode 1 shows one image; otherwise both views show the same bitmap side by side. The
		// right view is cleared so it holds no bitmap that may be recycled later.
		if (viewMode == 1)
		{
			rightPhoto.setImageBitmap(null);
			rightPhoto.setVisibility(View.GONE);
		}
		else
		{
			rightPhoto.setImageBitmap(currentBitmap);
			rightPhoto.setVisibility(View.VISIBLE);
		}
	}

	// Return true if controls are visible.
	public final boolean controlsVisible()
	{
		// If either set of buttons is showing, return true.
		return 
			(findViewById(R.id.gridButtons).getVisibility() == View.VISIBLE)
			|| (findViewById(R.id.gridButtonsSBS).getVisibility() == View.VISIBLE);
	}

	// Utility method to render a toast message.
	public void showToast(String msg)
	{
		Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);

		// Center on screen.
		int xOffset = 0; 
		int yOffset = 0;  
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, xOffset, yOffset);

		toast.show();
	}

	public int currentIndex()
	{
		// Returns 0 when currentUri matches no entry, so navigation then starts from the first
		// photo. A match is either the same Uri object or the same resolved file path. This links
		// a picker content Uri to the file Uri from the folder listing.
		int currentIndex = 0;
		String currentPath = resolvePath(currentUri);
		for (int i = 0; i < folderUris.size(); i++) 
		{
			Uri folderUri = folderUris.get(i);
			if (folderUri == currentUri || ((currentPath != null) && (currentPath.equals(resolvePath(folderUri)))))
			{
				currentIndex = i;
				break;
			}
		}
		
		return currentIndex;
	}

	public final String resolvePath(Uri imageUri)
	{
		String imagePath = null;
		Cursor imageCursor = null;
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				imagePath = ImageUtils.getRealPath(this, imageUri);
			else
			{
				// Older versions: query the data column
				String imageFilePathColumn[] = { MediaStore.Images.Media.DATA };
				imageCursor = getContentResolver().query(imageUri, imageFilePathColumn, null, null, null);
				// Any failure here, such as a null or empty cursor, ends in the catch and returns
				// null.
				imageCursor.moveToFirst();
				int imageColIndex = imageCursor.getColumnIndex(imageFilePathColumn[0]);
				imagePath = imageCursor.getString(imageColIndex);
				imageCursor.close();
			}
		}
		catch (Exception ex)
		{
			// A cursor that failed to give the path is closed here.
			if (imageCursor != null)
				imageCursor.close();
		}
		
		return imagePath;
	}
	
	// Build the list of images to browse. With keepSingle the given images are used as they are,
	// else all images in the folders of the given images are listed.
	public ArrayList<Uri> buildFolderList(ArrayList<Uri> pendingUris, boolean keepSingle)
	{
		// Returns null for null input or on any exception. With keepSingle false, a Uri whose path
		// cannot be resolved adds nothing, so the list can be empty.
		try
		{
			// Only list images in supported formats.
			ImageFileFilter imageFilter = new ImageFileFilter();
			ArrayList<File> photoLoadedFolders = new ArrayList<File>();
			ArrayList<Uri> imageFiles = new ArrayList<Uri>();
			if (pendingUris == null)
				return null;

			for (int i = 0; i < pendingUris.size(); i++)
			{
				// Directly add the image, if multi select.
				if (keepSingle)
				{
					imageFiles.add(pendingUris.get(i));
					continue;
				}

				// If single select, we want to include all the images in the given folder.
				String imagePath = resolvePath(pendingUris.get(i));
				if (imagePath != null)
				{
					File selectedFile = new File(imagePath);
					File selectedFolder = selectedFile.getParentFile();

					// Include this folder in the iteration list, if it has not been loaded in the past
					if (selectedFolder != null)
					{
						// Each folder is listed at most once, even when several given images share
						// it.
						if (!photoLoadedFolders.contains(selectedFolder))
						{
							// Load files in this folder
							ArrayList<Uri> folderImages = null;
							try
							{
								folderImages = new ArrayList<Uri>();
								// listFiles returns null for an unreadable folder. Arrays.sort
								// then throws, the catch sets folderImages to null, and the folder
								// is skipped. Sorting follows File path order, so "img10.jpg"
								// comes before "img2.jpg".
								File[] photoFiles = selectedFolder.listFiles(imageFilter);
								Arrays.sort(photoFiles);

								for (int j = 0; j < photoFiles.length; j++)
									folderImages.add(Uri.fromFile(photoFiles[j]));
							}
							catch (Exception ex)
							{
								folderImages = null;
							}

							// Include this folder's images, only if we were able to get the list of images 
							if (folderImages != null)
							{
								// Remember the loaded folder and add its images, ignoring duplicates
								photoLoadedFolders.add(selectedFolder);
								for (Uri folderImageFile : folderImages)
								{
									if (!imageFiles.contains(folderImageFile))
										imageFiles.add(folderImageFile);
								}
							}
						}
					}
				}
			}

			return imageFiles;
		}
		catch (Exception ex)
		{
			// do nothing
		}

		return null;
	}

	// Return the uri of the previous photo in folder.
	public Uri getPreviousUri()
	{
		// With fewer than two photos there is nothing to move to. Callers treat null as "stay on
		// the current photo".
		if ((folderUris == null) || (folderUris.size() < 2))
			return null;

		try
		{
			int size = folderUris.size();
			int currentIndex = currentIndex();
			boolean randomSlides = prefs.getBoolean("RANDOM_SLIDES", false);
			
			// Pick a random image from the given file list.
			if (randomSlides)
			{
				// nextInt(size) is in 0..size-1. When it equals currentIndex, the sequential
				// neighbour is returned instead, so the same photo is never picked twice in a row.
				int randomIndex = random.nextInt(size);
				
				// We don't want the new image to be the same as current image
				if (randomIndex != currentIndex)
					return folderUris.get(randomIndex % size);
			}
			
			// Adding size before the modulo keeps the index non-negative: index 0 of 5 gives 4.
			return folderUris.get((currentIndex + size - 1) % size);
		}
		catch (Exception ex)
		{
			// do nothing
		}

		return null;
	}

	// Return the uri of the next photo in folder.
	public Uri getNextUri()
	{
		if ((folderUris == null) || (folderUris.size() < 2))
			return null;

		try
		{
			int size = folderUris.size();
			int currentIndex = currentIndex();
			boolean randomSlides = prefs.getBoolean("RANDOM_SLIDES", false);
			
			// Pick a random image from the given file list.
			if (randomSlides)
			{
				int randomIndex = random.nextInt(size);
				
				// We don't want the new image to be the same as current image
				if (randomIndex != currentIndex)
					return folderUris.get(randomIndex % size);
			}
			
			// Wraps from the last photo to the first: index 4 of 5 gives 0.
			return folderUris.get((currentIndex + 1) % size);
		}
		catch (Exception ex)
		{
			// do nothing
		}

		return null;
	}

	// Decode the image, subsampled to fit the screen.
	public Bitmap decodeScaledBitmap(Uri imageUri)
	{
		/* Target size: half the width in SBS mode */
		int targetW = (viewMode == 1) ? screenWidth : (screenWidth / 2);
		// In SBS mode each eye gets half the screen, so targetW is halved. A 1920x1080 screen
		// gives a 960 by 1080 target.
		int targetH = screenHeight;

		/* Get the size of the image */
		try 
		{
			InputStream iStream = getContentResolver().openInputStream(imageUri);
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inJustDecodeBounds = true;
			// inJustDecodeBounds reads only the size. This consumes the stream, so the real decode
			// below opens a new one.
			BitmapFactory.decodeStream(iStream, null, bmOptions);
			iStream.close(); 
			
			// Return null, meaning not enough info to proceed.
			if ((bmOptions.outWidth == -1) || (bmOptions.outHeight == -1))
				return null;

			bmOptions.inJustDecodeBounds = false;

			/* Figure out which way needs to be reduced less */
			int scaleFactor = 1;
			if ((bmOptions.outHeight > targetH) || (bmOptions.outWidth > targetW)) 
			{
				// Each ratio is rounded, and the smaller one is kept. Example: a 4000x3000 image
				// for a 960x1080 target gives round(2.78)=3 and round(4.17)=4, so the sample size
				// is 3.
				int scaleHt = Math.round((float)bmOptions.outHeight / (float)targetH);
				int scaleWd = Math.round((float)bmOptions.outWidth / (float)targetW);

				scaleFactor = scaleHt < scaleWd ? scaleHt : scaleWd;
			}

			bmOptions.inSampleSize = scaleFactor;
			bmOptions.inPurgeable = true;

			/* Decode the image into a Bitmap */
			try (InputStream decodeStream = getContentResolver().openInputStream(imageUri))
			{
				return BitmapFactory.decodeStream(decodeStream, null, bmOptions);
			}
		}
		catch (Exception ex)
		{
			// do nothing
		}

		return null;
	}

	// Accepts image files by their extension.
	public class ImageFileFilter implements FileFilter
	{
		public final String[] imageExtensions = new String[] { "jpg", "png", "jpeg", "gif" };

		@Override
		public boolean accept(File pathname)
		{
			for (String extension : imageExtensions)
			{
				// Matches a name suffix without regard to case, so "PHOTO.JPG" passes. The check
				// includes no dot, and directories are tested the same way.
				if (pathname.getName().toLowerCase().endsWith(extension))
					return true;
			}

			return false;
		}
	}
}
