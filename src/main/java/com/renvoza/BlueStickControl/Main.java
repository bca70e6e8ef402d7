/*
 * Runs a full-screen remote-control screen that turns touches on a square 3-by-3 grid of images,
 * or accelerometer tilt, into single-byte commands written through a BluetoothService. The
 * lifecycle methods bring Bluetooth up: onStart either asks the user to enable it or calls
 * setupChat, which creates the service and installs the touch listener, and the device list
 * activity returns an address that connectDevice hands to the service. Touches flow into
 * ButtonDirection, which picks a cell, updates image alphas and drawables, and sends a byte
 * directly or through send_command. The fields mode, chkData and startTime are shared by the
 * touch, tilt and key handlers: mode selects behaviour, chkData holds the last byte sent so
 * repeats can be skipped, and startTime drives one common cooldown. The menu key toggles a
 * configuration mode in which tapping a corner opens dialogConfig to reassign that corner's
 * command, and onPause saves the choices to preferences.
 */
package com.renvoza.BlueStickControl;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;

/**
 * Corner buttons img1, img3, img7 and img9 carry the commands named by button_id, arrow images
 * img2, img4, img6 and img8 show the active direction through their alpha, and the centre image
 * img5 is bright only in TILT_MODE.
 */
public class Main extends Activity {
	// Message types sent from the BluetoothService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * mHandler.handleMessage switches on these what codes, so whatever posts to it must use the
	 * same values.
	 */
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	// Key names received from the BluetoothService Handler
	public static final String DEVICE_NAME = "device_name";
	/**
	 * Bundle keys that handleMessage reads from msg.getData() for MESSAGE_DEVICE_NAME and
	 * MESSAGE_TOAST.
	 */
	public static final String TOAST = "toast";

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	/**
	 * onActivityResult tells the two startActivityForResult calls apart by these codes: 1 for the
	 * device list, 3 for the enable-Bluetooth prompt.
	 */
	private static final int REQUEST_ENABLE_BT = 3;

	// Screen layout settings
	int device_type;
	private Display display;
	/**
	 * Pixel width of the display, which sizes every cell and the touch grid; grid rows also use
	 * width / 3, so the cells stay square even on tall screens.
	 */
	private int width;
	private int height;

	private LinearLayout screenDisplay;

	/**
	 * params sizes the square cells, params2 the 5-pixel-wide spacers img14 to img16 that fill the
	 * height left below four rows, and params3 the double-width img10.
	 */
	private LinearLayout.LayoutParams params;
	private LinearLayout.LayoutParams params2;
	private LinearLayout.LayoutParams params3;

	// View component
	private ImageView img1;
	private ImageView img2;
	private ImageView img3;
	private ImageView img4;
	private ImageView img5;
	private ImageView img6;
	private ImageView img7;
	private ImageView img8;
	private ImageView img9;
	private ImageView img10;
	private ImageView img11;
	private ImageView img14;
	private ImageView img15;
	private ImageView img16;

	// Name of the connected device
	private String mConnectedDeviceName = null;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the services
	private BluetoothService mChatService = null;

	private static final String TAG = "BlueStick Control";

	// Control mode
	public static final int BUTTON_MODE = 1;
	public static final int TILT_MODE = 2;
	/**
	 * Each configuration mode equals its play mode plus 2 (1 to 3, 2 to 4); onKeyUp enters and
	 * leaves configuration by adding or subtracting 2 and uses mode > 2 to spot a configuration
	 * mode, so this numbering must be kept.
	 */
	public static final int CONFIG_BUTTON_MODE = 3;
	public static final int CONFIG_TILT_MODE = 4;

	// Parameter
	private int mode;
	/**
	 * Direction of the last tilt command (0, 2, 4, 6 or 8), set alongside chkData in the
	 * accelerometer listener.
	 */
	int chkDirection = 0;
	/**
	 * Last byte written to the service. Touch handlers compare against it so that a finger resting
	 * in one cell does not resend the same command; -1 matches no command byte, so the first
	 * command is never skipped.
	 */
	int chkData = -1;
	/**
	 * Time in milliseconds of the last send or mode change. Touch commands and tilt updates fire
	 * only when more than cooldown ms have passed since it, so all sources share one rate limit.
	 */
	long startTime = 0;
	int cooldown = 100;
	/**
	 * These mirror the alpha last given to each arrow image (255 normal, 50 pressed, 20 dimmed).
	 * fadeIn and fadeOut pick their animation from them when configuration is entered or left, so
	 * they must be updated whenever setAlpha is.
	 */
	int img2Alpha = 255;
	int img4Alpha = 255;
	int img5Alpha = 20;
	int img6Alpha = 255;
	int img8Alpha = 255;
	/**
	 * Asset paths of the commands on the four corners, in the order img1, img3, img7, img9. The
	 * defaults and every dialog choice are _normal or button_none paths, which are what
	 * send_command, setToNormal and setToPressed match.
	 */
	String button_id[] = new String[4];
	/**
	 * Set when a configuration dialog opens and cleared by its cancel listener, so the stream of
	 * ACTION_MOVE events over a corner opens only one dialog.
	 */
	boolean dialog_show = false;

	private StringBuffer mOutStringBuffer;

	// Tilt parameter
	float x, y;
	/**
	 * The accelerometer is registered only while the mode is TILT_MODE or CONFIG_TILT_MODE;
	 * TiltMode, ButtonMode, onResume and onStop keep it that way.
	 */
	private SensorManager sensorManager;
	private Sensor sensor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);

		// requestWindowFeature has to run before setContentView, which is why it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.main);

		// Scale
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float wp = dm.widthPixels;
		float density = dm.density;
		@SuppressWarnings("unused")
		float wd = wp * (1.0f / density);

		// Check screen type
		device_type = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		// Restoring preferences
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		// Restores the corner commands under the same keys onPause writes; a first launch gets
		// grab, release, rotate left and rotate right.
		button_id[0] = sp.getString("BUTTON1_ID", "button/button_grab_normal.png");
		button_id[1] = sp.getString("BUTTON2_ID", "button/button_release_normal.png");
		button_id[2] = sp.getString("BUTTON3_ID", "button/button_rotateleft_normal.png");
		button_id[3] = sp.getString("BUTTON4_ID", "button/button_rotateright_normal.png");

		// Sensor Manager
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Takes the first accelerometer in the list; on a device with none the list is empty and
		// get(0) throws.
		sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
		sensorManager.unregisterListener(accelerationListener);

		// Every launch starts in BUTTON_MODE, because the mode is not saved with the preferences.
		mode = BUTTON_MODE;

		// Find display size
		display = getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();

		screenDisplay = (LinearLayout) findViewById(R.id.screenDisplay);

		// Both sides are ints, so height / width is an integer quotient, and this branch holds
		// whenever height is less than twice width, except on a square screen. For 480 by 800, 800
		// / 480 = 1 and 1 < 1.5, so a cell is 480 / 32 * 10 = 150 px, params3 is 300 by 150, and
		// the spacer height is 800 - 25 - 600 = 175.
		if (height / width < 1.5 && width != height) {
			// Set ButtonMode
			params = new LinearLayout.LayoutParams(width / 32 * 10, width / 32 * 10);
			params2 = new LinearLayout.LayoutParams(5, height - 25 - width / 32 * 10 * 4);
			params3 = new LinearLayout.LayoutParams(width / 32 * 10 * 2, width / 32 * 10);
		} else if (width == height) {
			// Square screen
			params = new LinearLayout.LayoutParams(width / 15 * 10 / 3, width / 15 * 10 / 3);
			// A square screen uses width for both sides; with 480 the cell is 480 / 15 * 10 / 3 =
			// 106 px.
			params2 = new LinearLayout.LayoutParams(5, width - 25 - width / 15 * 10 / 3 * 4);
			params3 = new LinearLayout.LayoutParams(width / 15 * 10 / 3 * 2, width / 15 * 10 / 3);
		} else {
			// Set ButtonMode
			params = new LinearLayout.LayoutParams(width / 3, width / 3);
			// Reached when height is at least twice width; the cell is width / 3, for example 160
			// px on a 480-wide screen, and the spacer gets height - 25 - 640.
			params2 = new LinearLayout.LayoutParams(5, height - 25 - width / 3 * 4);
			params3 = new LinearLayout.LayoutParams(width / 3 * 2, width / 3);
		}

		img1 = (ImageView) findViewById(R.id.imageView1);
		// The corner, arrow and centre images share one params object, so they are all the same
		// size; dialogConfig relies on this when it uses img1's size as the pivot for any corner.
		img1.setLayoutParams(params);

		img2 = (ImageView) findViewById(R.id.imageView2);
		img2.setLayoutParams(params);

		img3 = (ImageView) findViewById(R.id.imageView3);
		img3.setLayoutParams(params);

		img4 = (ImageView) findViewById(R.id.imageView4);
		img4.setLayoutParams(params);

		img5 = (ImageView) findViewById(R.id.imageView5);
		img5.setLayoutParams(params);
		// img5 starts dim to match BUTTON_MODE; TiltMode raises it to 255.
		img5.setAlpha(20);

		img6 = (ImageView) findViewById(R.id.imageView6);
		img6.setLayoutParams(params);

		img7 = (ImageView) findViewById(R.id.imageView7);
		img7.setLayoutParams(params);

		img8 = (ImageView) findViewById(R.id.imageView8);
		img8.setLayoutParams(params);

		img9 = (ImageView) findViewById(R.id.imageView9);
		img9.setLayoutParams(params);

		img10 = (ImageView) findViewById(R.id.imageView10);
		img10.setLayoutParams(params3);
		// img10 switches between the two play modes only; in a configuration mode the click does
		// nothing, and onKeyUp also disables img10 there.
		img10.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				if (mode == BUTTON_MODE) {
					TiltMode();
				} else if (mode == TILT_MODE) {
					ButtonMode();
				}
			}
		});

		img11 = (ImageView) findViewById(R.id.imageView11);
		img11.setLayoutParams(params);
		img11.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Main.this, DeviceList.class);
				// The chosen device comes back in onActivityResult under
				// REQUEST_CONNECT_DEVICE_SECURE.
				startActivityForResult(intent, REQUEST_CONNECT_DEVICE_SECURE);
			}
		});

		img14 = (ImageView) findViewById(R.id.imageView14);
		img14.setLayoutParams(params2);

		img15 = (ImageView) findViewById(R.id.imageView15);
		img15.setLayoutParams(params2);

		img16 = (ImageView) findViewById(R.id.imageView16);
		img16.setLayoutParams(params2);

		// update image when reopen application
		try {
			// Loads the saved corner images. An IOException stops the rest of this block, so the
			// remaining corners keep the image set in the layout, and the trace is only printed.
			img1.setImageDrawable(Drawable.createFromStream(getAssets().open(button_id[0]), null));
			img3.setImageDrawable(Drawable.createFromStream(getAssets().open(button_id[1]), null));
			img7.setImageDrawable(Drawable.createFromStream(getAssets().open(button_id[2]), null));
			img9.setImageDrawable(Drawable.createFromStream(getAssets().open(button_id[3]), null));
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Check if bluetooth is not available
		try {
			// With no adapter the user sees a toast and the activity finishes; a
			// NullPointerException thrown by getAddress is caught below and handled the same way.
			if (mBluetoothAdapter == null || mBluetoothAdapter.getAddress().equals(null)) {
				Toast.makeText(getApplicationContext(), "Bluetooth is not available", Toast.LENGTH_SHORT).show();
				finish();
			}

		} catch (NullPointerException e) {
			Toast.makeText(getApplicationContext(), "Bluetooth is not available", Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// If BT is not on, request that it be enabled.
		// setupChat() will then be called during onActivityResult
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			// Otherwise, setup the session
		} else {
			// The null check stops setupChat from building a second service and touch listener
			// each time the activity comes back to the foreground.
			if (mChatService == null)
				setupChat();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Performing this check in onResume() covers the case in which BT was
		// not enabled during onStart(), so we were paused to enable it...
		// onResume() will be called when ACTION_REQUEST_ENABLE activity
		// returns.
		if (mChatService != null) {
			// Only if the state is STATE_NONE, do we know that we haven't
			// started already
			if (mChatService.getState() == BluetoothService.STATE_NONE) {
				// Start the Bluetooth services
				mChatService.start();
			}

		}

		// Re-registers the accelerometer that onStop released, but only when returning to
		// TILT_MODE or its config mode.
		if (mode == TILT_MODE || mode == CONFIG_TILT_MODE) {
			sensorManager.registerListener(accelerationListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the corner commands on every pause, under the keys onCreate reads, so a
		// configuration outlives the activity; commit writes them synchronously.
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("BUTTON1_ID", button_id[0]);
		editor.putString("BUTTON2_ID", button_id[1]);
		editor.putString("BUTTON3_ID", button_id[2]);
		editor.putString("BUTTON4_ID", button_id[3]);
		editor.commit();

	}

	@Override
	public void onStop() {
		super.onStop();
		// The listener is registered only in TILT_MODE and in CONFIG_TILT_MODE (where
		// onSensorChanged ignores it), so both release it here.
		if (mode == TILT_MODE || mode == CONFIG_TILT_MODE) {
			sensorManager.unregisterListener(accelerationListener);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop the Bluetooth services
		if (mChatService != null)
			mChatService.stop();

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Every key-up is consumed by returning true; only MENU and BACK have any effect.
		Animation aa = null;
		AnimationSet as = null;

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// A mode of 3 or 4 is a configuration mode. Subtracting 2 returns to the matching play
			// mode and reverses the entry animations; otherwise the else branch adds 2 and enters
			// configuration.
			if (mode > BUTTON_MODE + 1) {
				mode = mode - 2;
				// Corners shrink from 1.2 times back to full size about their centre over 500 ms;
				// fill-after keeps the last frame showing once the animation ends.
				aa = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, img1.getWidth() / 2, img1.getHeight() / 2);
				aa.setDuration(500);
				aa.setFillEnabled(true);
				aa.setFillAfter(true);
				aa.setInterpolator(new DecelerateInterpolator()); // control animation speed

				// Leaving CONFIG_TILT_MODE, the corners scale back and then, 600 ms in, rotate 90
				// degrees again into the tilt-mode orientation.
				if (mode == TILT_MODE) {
					as = new AnimationSet(true);
					as.addAnimation(aa);
					aa = rotateLand(img1);
					as.setInterpolator(new DecelerateInterpolator()); // control animation speed
					aa.setStartOffset(600);
					as.addAnimation(aa);
					as.setFillEnabled(true);
					as.setFillAfter(true);
					img1.startAnimation(as);
					img3.startAnimation(as);
					img7.startAnimation(as);
					img9.startAnimation(as);
				} else {
					img1.startAnimation(aa);
					img3.startAnimation(aa);
					img7.startAnimation(aa);
					img9.startAnimation(aa);
				}
				// fadeOut brings each arrow back up from the level that fadeIn dimmed it to on
				// entry, chosen from the same stored alpha.
				img2.startAnimation(fadeOut(img2Alpha));
				img4.startAnimation(fadeOut(img4Alpha));
				img5.startAnimation(fadeOut(img5Alpha));
				img6.startAnimation(fadeOut(img6Alpha));
				img8.startAnimation(fadeOut(img8Alpha));
				img10.startAnimation(fadeOut(255));
				// Re-enabling img10 and img11 brings back the mode toggle and the device list in
				// the play modes.
				img10.setEnabled(true);
				img11.startAnimation(fadeOut(255));
				img11.setEnabled(true);

				if (mode == TILT_MODE) {
					img1.startAnimation(rotateLand(img1));
					img3.startAnimation(rotateLand(img3));
					img7.startAnimation(rotateLand(img7));
					img9.startAnimation(rotateLand(img9));
				}

			} else {
				// For example, BUTTON_MODE 1 becomes CONFIG_BUTTON_MODE 3, and TILT_MODE 2 becomes
				// CONFIG_TILT_MODE 4.
				mode = mode + 2;
				aa = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, img1.getWidth() / 2, img1.getHeight() / 2);
				aa.setDuration(500);
				aa.setFillEnabled(true);
				aa.setFillAfter(true);
				aa.setInterpolator(new DecelerateInterpolator()); // control
																	// animation
																	// speed

				if (mode == CONFIG_TILT_MODE) {
					as = new AnimationSet(true);
					as.addAnimation(aa);
					// Entering CONFIG_TILT_MODE, the corners rotate from 90 degrees back to 0
					// after the 600 ms offset, the orientation they have in button mode.
					aa = rotatePort(img1);
					as.setInterpolator(new DecelerateInterpolator()); // control animation speed
					aa.setStartOffset(600);
					as.addAnimation(aa);
					as.setFillEnabled(true);
					as.setFillAfter(true);
					img1.startAnimation(as);
					img3.startAnimation(as);
					img7.startAnimation(as);
					img9.startAnimation(as);
				} else {
					img1.startAnimation(aa);
					img3.startAnimation(aa);
					img7.startAnimation(aa);
					img9.startAnimation(aa);
				}
				// The arrows dim during configuration; fadeIn picks each one's level from its
				// stored alpha.
				img2.startAnimation(fadeIn(img2Alpha));
				img4.startAnimation(fadeIn(img4Alpha));
				img5.startAnimation(fadeIn(img5Alpha));
				img6.startAnimation(fadeIn(img6Alpha));
				img8.startAnimation(fadeIn(img8Alpha));
				img10.startAnimation(fadeIn(255));
				// Disabling img10 and img11 keeps the mode toggle and the device list out of use
				// while corners are being configured.
				img10.setEnabled(false);
				img11.startAnimation(fadeIn(255));
				img11.setEnabled(false);
			}
		}

		// In a configuration mode BACK does the same as MENU when leaving configuration; in a play
		// mode it finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back button is pressed

			if (mode > BUTTON_MODE + 1) {
				mode = mode - 2;
				aa = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, img1.getWidth() / 2, img1.getHeight() / 2);
				aa.setDuration(500);
				aa.setFillEnabled(true);
				aa.setFillAfter(true);
				aa.setInterpolator(new DecelerateInterpolator()); // control
																	// animation
																	// speed

				if (mode == TILT_MODE) {
					as = new AnimationSet(true);
					as.addAnimation(aa);
					aa = rotateLand(img1);
					as.setInterpolator(new DecelerateInterpolator()); // control animation speed
					aa.setStartOffset(600);
					as.addAnimation(aa);
					as.setFillEnabled(true);
					as.setFillAfter(true);
					img1.startAnimation(as);
					img3.startAnimation(as);
					img7.startAnimation(as);
					img9.startAnimation(as);
				} else {
					img1.startAnimation(aa);
					img3.startAnimation(aa);
					img7.startAnimation(aa);
					img9.startAnimation(aa);
				}
				img2.startAnimation(fadeOut(img2Alpha));
				img4.startAnimation(fadeOut(img4Alpha));
				img5.startAnimation(fadeOut(img5Alpha));
				img6.startAnimation(fadeOut(img6Alpha));
				img8.startAnimation(fadeOut(img8Alpha));
				img10.startAnimation(fadeOut(255));
				img10.setEnabled(true);
				img11.startAnimation(fadeOut(255));
				img11.setEnabled(true);
			} else {
				finish();
			}

		}
		return true;
	}

	/**
	 * Animates from full opacity down to a level chosen by the view's stored alpha: 255 goes to
	 * 0.0784, 50 goes to 0.4, and any other value (20 in practice) stays at 1.0, which leaves
	 * views already at alpha 20 unchanged. Over 500 ms, with fill-after holding the end value.
	 */
	public Animation fadeIn(int status) {
		Animation aa;
		if (status == 255) {
			aa = new AlphaAnimation(1.0f, 0.0784f);
		} else if (status == 50) {
			aa = new AlphaAnimation(1.0f, 0.4f);
		} else {
			aa = new AlphaAnimation(1.0f, 1.0f);
		}
		aa.setDuration(500);
		aa.setFillEnabled(true);
		aa.setFillAfter(true);
		return aa;
	}

	/**
	 * Same mapping as fadeIn but reversed: it starts at the level fadeIn ends on and returns to
	 * 1.0.
	 */
	public Animation fadeOut(int status) {
		Animation aa;
		if (status == 255) {
			aa = new AlphaAnimation(0.0784f, 1.0f);
		} else if (status == 50) {
			aa = new AlphaAnimation(0.4f, 1.0f);
		} else {
			aa = new AlphaAnimation(1.0f, 1.0f);
		}
		aa.setDuration(500);
		aa.setFillEnabled(true);
		aa.setFillAfter(true);
		return aa;
	}

	/**
	 * Turns the view from 0 to 90 degrees about its centre over 500 ms with overshoot. The pivot
	 * comes from the view's current size, so before layout, when the size is 0, the pivot falls at
	 * the top-left corner.
	 */
	public Animation rotateLand(ImageView iv) {
		Animation aa = new RotateAnimation(0.0f, 90.0f, iv.getWidth() / 2, iv.getHeight() / 2);
		aa.setDuration(500);
		aa.setInterpolator(new OvershootInterpolator());
		aa.setFillEnabled(true);
		aa.setFillAfter(true);
		return aa;
	}

	/**
	 * The reverse of rotateLand, from 90 back to 0 degrees with the same timing and pivot.
	 */
	public Animation rotatePort(ImageView iv) {
		Animation aa = new RotateAnimation(90.0f, 0.0f, iv.getWidth() / 2, iv.getHeight() / 2);
		aa.setDuration(500);
		aa.setInterpolator(new OvershootInterpolator());
		aa.setFillEnabled(true);
		aa.setFillAfter(true);
		return aa;
	}

	/**
	 * Writes 0x30, resets chkData and startTime, stops tilt updates, rotates the corners back, and
	 * restores and enables every arrow. write is called unconditionally, so mChatService must
	 * already exist, which means setupChat has run.
	 */
	public void ButtonMode() {
		Log.d(TAG, "Button Mode");
		mode = BUTTON_MODE;
		mChatService.write(new byte[] { 0x30 });
		chkData = 0x30;
		startTime = System.currentTimeMillis();

		sensorManager.unregisterListener(accelerationListener);

		img1.setAnimation(rotatePort(img1));
		img3.setAnimation(rotatePort(img3));
		img7.setAnimation(rotatePort(img7));
		img9.setAnimation(rotatePort(img9));

		img2.setAlpha(255);
		img2Alpha = 255;
		img2.setEnabled(true);

		img4.setAlpha(255);
		img4Alpha = 255;
		img4.setEnabled(true);

		img5.setAlpha(20);
		img5Alpha = 20;

		img6.setAlpha(255);
		img6Alpha = 255;
		img6.setEnabled(true);

		img8.setAlpha(255);
		img8Alpha = 255;
		img8.setEnabled(true);

		img10.setBackgroundResource(R.drawable.button_mode_button);
	}

	/**
	 * Writes 0x30 and resets the cooldown, turns the corners 90 degrees, dims and disables the
	 * arrows, brightens img5, and then registers the accelerometer so the listener drives the
	 * arrows from here on. It needs mChatService to exist, as ButtonMode does.
	 */
	public void TiltMode() {
		Log.d(TAG, "Tilt Mode");
		mode = TILT_MODE;
		mChatService.write(new byte[] { 0x30 });
		chkData = 0x30;
		startTime = System.currentTimeMillis();

		img1.setAnimation(rotateLand(img1));
		img3.setAnimation(rotateLand(img3));
		img7.setAnimation(rotateLand(img7));
		img9.setAnimation(rotateLand(img9));

		img2.setAlpha(20);
		img2Alpha = 20;
		img2.setEnabled(false);

		img4.setAlpha(20);
		img4Alpha = 20;
		img4.setEnabled(false);

		img5.setAlpha(255);
		img5Alpha = 255;

		img6.setAlpha(20);
		img6Alpha = 20;
		img6.setEnabled(false);

		img8.setAlpha(20);
		img8Alpha = 20;
		img8.setEnabled(false);

		img10.setBackgroundResource(R.drawable.button_mode_tilt);

		sensorManager.registerListener(accelerationListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Maps a touch at (downX, downY), measured from the view's top-left, to a grid whose cells are
	 * width / 3 on each side. The first block handles the four edge cells, and only in
	 * BUTTON_MODE; the second handles the four corners in every mode. The centre cell and touches
	 * below three rows match nothing. With width 480 (cell 160): (200, 50) is top-middle, (50, 50)
	 * is the top-left corner, and (240, 240) is the centre and is ignored.
	 */
	private void ButtonDirection(float downX, float downY) {
		if (mode == BUTTON_MODE) {
			// Top-middle cell: img2 goes to 50 and 0x38 is sent, unless 0x38 was the last byte
			// (the finger is still in the cell) or no more than cooldown ms have passed. Every
			// corner is drawn unpressed, since no corner is being touched.
			if (downX >= (width / 3) && downX < (width / 3 * 2) && downY >= (0) && downY < (width / 3)) {
				img2.setAlpha(50);
				img2Alpha = 50;
				img4.setAlpha(255);
				img4Alpha = 255;
				img6.setAlpha(255);
				img6Alpha = 255;
				img8.setAlpha(255);
				img8Alpha = 255;
				img1.setImageDrawable(setToNormal(button_id[0]));
				img3.setImageDrawable(setToNormal(button_id[1]));
				img7.setImageDrawable(setToNormal(button_id[2]));
				img9.setImageDrawable(setToNormal(button_id[3]));

				if (chkData == 0x38)
					;
				else if ((System.currentTimeMillis() - startTime) > cooldown) {
					// startTime moves only when a byte is really sent, so the cooldown counts from
					// the last write.
					mChatService.write(new byte[] { 0x38 });
					chkData = 0x38;
					startTime = System.currentTimeMillis();
				}
			} else if (downX >= (0) && downX < (width / 3) && downY >= (width / 3) && downY < (width / 3 * 2)) {
				// Middle-left cell: img4 is highlighted and 0x34 is sent, with the same repeat and
				// cooldown checks.
				img2.setAlpha(255);
				img2Alpha = 255;
				img4.setAlpha(50);
				img4Alpha = 50;
				img6.setAlpha(255);
				img6Alpha = 255;
				img8.setAlpha(255);
				img8Alpha = 255;
				img1.setImageDrawable(setToNormal(button_id[0]));
				img3.setImageDrawable(setToNormal(button_id[1]));
				img7.setImageDrawable(setToNormal(button_id[2]));
				img9.setImageDrawable(setToNormal(button_id[3]));

				if (chkData == 0x34)
					;
				else if ((System.currentTimeMillis() - startTime) > cooldown) {
					mChatService.write(new byte[] { 0x34 });
					chkData = 0x34;
					startTime = System.currentTimeMillis();
				}
			} else if (downX >= (width / 3 * 2) && downX < (width / 3 * 3) && downY >= (width / 3) && downY < (width / 3 * 2)) {
				// Middle-right cell: img6 is highlighted and 0x36 is sent, with the same checks.
				img2.setAlpha(255);
				img2Alpha = 255;
				img4.setAlpha(255);
				img4Alpha = 255;
				img6.setAlpha(50);
				img6Alpha = 50;
				img8.setAlpha(255);
				img8Alpha = 255;
				img1.setImageDrawable(setToNormal(button_id[0]));
				img3.setImageDrawable(setToNormal(button_id[1]));
				img7.setImageDrawable(setToNormal(button_id[2]));
				img9.setImageDrawable(setToNormal(button_id[3]));

				if (chkData == 0x36)
					;
				else if ((System.currentTimeMillis() - startTime) > cooldown) {
					mChatService.write(new byte[] { 0x36 });
					chkData = 0x36;
					startTime = System.currentTimeMillis();
				}
			} else if (downX >= (width / 3) && downX < (width / 3 * 2) && downY >= (width / 3 * 2) && downY < (width / 3 * 3)) {
				// Bottom-middle cell: img8 is highlighted and 0x32 is sent, with the same checks.
				img2.setAlpha(255);
				img2Alpha = 255;
				img4.setAlpha(255);
				img4Alpha = 255;
				img6.setAlpha(255);
				img6Alpha = 255;
				img8.setAlpha(50);
				img8Alpha = 50;
				img1.setImageDrawable(setToNormal(button_id[0]));
				img3.setImageDrawable(setToNormal(button_id[1]));
				img7.setImageDrawable(setToNormal(button_id[2]));
				img9.setImageDrawable(setToNormal(button_id[3]));

				if (chkData == 0x32)
					;
				else if ((System.currentTimeMillis() - startTime) > cooldown) {
					mChatService.write(new byte[] { 0x32 });
					chkData = 0x32;
					startTime = System.currentTimeMillis();
				}
			}
		}

		// Top-left corner, which is img1 and button_id[0]. In a configuration mode it opens the
		// dialog once; otherwise img1 is drawn pressed, the other corners normal, and its command
		// is sent.
		if (downX >= (0) && downX < (width / 3) && downY >= (0) && downY < (width / 3)) {
			// Any mode other than 1 or 2 is one of the configuration modes, 3 or 4.
			if (mode != BUTTON_MODE && mode != TILT_MODE) {
				if (!dialog_show) {
					dialog_show = true;
					dialogConfig(img1, 0);
				}
			} else {
				if (mode == BUTTON_MODE) {
					// In BUTTON_MODE a corner touch clears any arrow highlight. In TILT_MODE the
					// arrows are left to the accelerometer listener.
					img2.setAlpha(255);
					img2Alpha = 255;
					img4.setAlpha(255);
					img4Alpha = 255;
					img6.setAlpha(255);
					img6Alpha = 255;
					img8.setAlpha(255);
					img8Alpha = 255;
				}

				img1.setImageDrawable(setToPressed(button_id[0]));
				img3.setImageDrawable(setToNormal(button_id[1]));
				img7.setImageDrawable(setToNormal(button_id[2]));
				img9.setImageDrawable(setToNormal(button_id[3]));

				// startTime is reset whenever this block runs, even when send_command skips a
				// repeated byte, so a corner held longer than the cooldown keeps pushing the
				// window forward.
				if ((System.currentTimeMillis() - startTime) > cooldown) {
					send_command(button_id[0]);
					startTime = System.currentTimeMillis();
				}
			}
		} else if (downX >= (width / 3 * 2) && downX < (width / 3 * 3) && downY >= (0) && downY < (width / 3)) {
			// Top-right corner: img3 and button_id[1], handled the same way as the top-left.
			if (mode != BUTTON_MODE && mode != TILT_MODE) {
				if (!dialog_show) {
					dialog_show = true;
					dialogConfig(img3, 1);
				}
			} else {
				if (mode == BUTTON_MODE) {
					img2.setAlpha(255);
					img2Alpha = 255;
					img4.setAlpha(255);
					img4Alpha = 255;
					img6.setAlpha(255);
					img6Alpha = 255;
					img8.setAlpha(255);
					img8Alpha = 255;
				}

				img1.setImageDrawable(setToNormal(button_id[0]));
				img3.setImageDrawable(setToPressed(button_id[1]));
				img7.setImageDrawable(setToNormal(button_id[2]));
				img9.setImageDrawable(setToNormal(button_id[3]));

				if ((System.currentTimeMillis() - startTime) > cooldown) {
					send_command(button_id[1]);
					startTime = System.currentTimeMillis();
				}
			}
		} else if (downX >= (0) && downX < (width / 3) && downY >= (width / 3 * 2) && downY < (width / 3 * 3)) {
			// Bottom-left corner: img7 and button_id[2], handled the same way.
			if (mode != BUTTON_MODE && mode != TILT_MODE) {
				if (!dialog_show) {
					dialog_show = true;
					dialogConfig(img7, 2);
				}
			} else {
				if (mode == BUTTON_MODE) {
					img2.setAlpha(255);
					img2Alpha = 255;
					img4.setAlpha(255);
					img4Alpha = 255;
					img6.setAlpha(255);
					img6Alpha = 255;
					img8.setAlpha(255);
					img8Alpha = 255;
				}

				img1.setImageDrawable(setToNormal(button_id[0]));
				img3.setImageDrawable(setToNormal(button_id[1]));
				img7.setImageDrawable(setToPressed(button_id[2]));
				img9.setImageDrawable(setToNormal(button_id[3]));

				if ((System.currentTimeMillis() - startTime) > cooldown) {
					send_command(button_id[2]);
					startTime = System.currentTimeMillis();
				}
			}
		} else if (downX >= (width / 3 * 2) && downX < (width / 3 * 3) && downY >= (width / 3 * 2) && downY < (width / 3 * 3)) {
			// Bottom-right corner: img9 and button_id[3], handled the same way.
			if (mode != BUTTON_MODE && mode != TILT_MODE) {
				if (!dialog_show) {
					dialog_show = true;
					dialogConfig(img9, 3);
				}
			} else {
				if (mode == BUTTON_MODE) {
					img2.setAlpha(255);
					img2Alpha = 255;
					img4.setAlpha(255);
					img4Alpha = 255;
					img6.setAlpha(255);
					img6Alpha = 255;
					img8.setAlpha(255);
					img8Alpha = 255;
				}

				img1.setImageDrawable(setToNormal(button_id[0]));
				img3.setImageDrawable(setToNormal(button_id[1]));
				img7.setImageDrawable(setToNormal(button_id[2]));
				img9.setImageDrawable(setToPressed(button_id[3]));

				if ((System.currentTimeMillis() - startTime) > cooldown) {
					send_command(button_id[3]);
					startTime = System.currentTimeMillis();
				}
			}
		}
	}

	/**
	 * Builds a dialog of seven command choices for corner item (0 to 3), which imageView shows.
	 * Each choice writes its _normal asset path into button_id[item], loads that image, plays a
	 * 500 ms grow-and-fade-in, and cancels the dialog. Cancelling, whether by a choice or by the
	 * back key since the dialog is cancelable, clears dialog_show through the listener.
	 */
	public void dialogConfig(final ImageView imageView, final int item) {

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.customdialog);
		dialog.setCancelable(true);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog_show = false;
			}
		});

		// Each choice button is width / 3 square, the same size as a grid cell.
		LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(width / 3, width / 3);

		Button buttonAutoGrab = (Button) dialog.findViewById(R.id.buttonAutoGrab);
		buttonAutoGrab.setLayoutParams(size);
		buttonAutoGrab.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The stored path is what send_command, setToNormal and setToPressed read
				// afterwards, and onPause saves it.
				button_id[item] = "button/button_autograb_normal.png";
				Log.i("Check", "Auto Grab");

				// Update image when return touchUp
				try {
					imageView.setImageDrawable(Drawable.createFromStream(getAssets().open(button_id[item]), null));
					AnimationSet as = new AnimationSet(true);
					// The pivot uses img1's size; every corner shares the same params, so that is
					// the centre of any corner.
					Animation aa = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, img1.getWidth() / 2, img1.getHeight() / 2);
					aa.setDuration(500);
					as.addAnimation(aa);
					aa = new AlphaAnimation(0.0f, 1.0f);
					aa.setDuration(500);
					as.addAnimation(aa);
					as.setInterpolator(new DecelerateInterpolator()); // control animation speed
					as.setFillEnabled(true);
					as.setFillAfter(true);
					imageView.setAnimation(as);

				} catch (IOException e) {
					e.printStackTrace();
				}
				// cancel fires the OnCancelListener above, which clears dialog_show so the next
				// corner tap can open a new dialog.
				dialog.cancel();

			}
		});

		Button buttonAutoRelease = (Button) dialog.findViewById(R.id.buttonAutoRelease);
		buttonAutoRelease.setLayoutParams(size);
		buttonAutoRelease.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				button_id[item] = "button/button_autorelease_normal.png";

				// Update image when return touchUp
				try {
					imageView.setImageDrawable(Drawable.createFromStream(getAssets().open(button_id[item]), null));
					AnimationSet as = new AnimationSet(true);
					Animation aa = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, img1.getWidth() / 2, img1.getHeight() / 2);
					aa.setDuration(500);
					as.addAnimation(aa);
					aa = new AlphaAnimation(0.0f, 1.0f);
					aa.setDuration(500);
					as.addAnimation(aa);
					as.setInterpolator(new DecelerateInterpolator()); // control animation speed
					as.setFillEnabled(true);
					as.setFillAfter(true);
					imageView.setAnimation(as);
				} catch (IOException e) {
					e.printStackTrace();
				}
				dialog.cancel();

			}
		});

		Button buttonGrab = (Button) dialog.findViewById(R.id.buttonGrab);
		buttonGrab.setLayoutParams(size);
		buttonGrab.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				button_id[item] = "button/button_grab_normal.png";

				// Update image when return touchUp
				try {
					imageView.setImageDrawable(Drawable.createFromStream(getAssets().open(button_id[item]), null));
					AnimationSet as = new AnimationSet(true);
					Animation aa = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, img1.getWidth() / 2, img1.getHeight() / 2);
					aa.setDuration(500);
					as.addAnimation(aa);
					aa = new AlphaAnimation(0.0f, 1.0f);
					aa.setDuration(500);
					as.addAnimation(aa);
					as.setInterpolator(new DecelerateInterpolator()); // control animation speed
					as.setFillEnabled(true);
					as.setFillAfter(true);
					imageView.setAnimation(as);
				} catch (IOException e) {
					e.printStackTrace();
				}
				dialog.cancel();

			}
		});

		Button buttonRelease = (Button) dialog.findViewById(R.id.buttonRelease);
		buttonRelease.setLayoutParams(size);
		buttonRelease.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				button_id[item] = "button/button_release_normal.png";

				// Update image when return touchUp
				try {
					imageView.setImageDrawable(Drawable.createFromStream(getAssets().open(button_id[item]), null));
					AnimationSet as = new AnimationSet(true);
					Animation aa = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, img1.getWidth() / 2, img1.getHeight() / 2);
					aa.setDuration(500);
					as.addAnimation(aa);
					aa = new AlphaAnimation(0.0f, 1.0f);
					aa.setDuration(500);
					as.addAnimation(aa);
					as.setInterpolator(new DecelerateInterpolator()); // control animation speed
					as.setFillEnabled(true);
					as.setFillAfter(true);
					imageView.setAnimation(as);
				} catch (IOException e) {
					e.printStackTrace();
				}
				dialog.cancel();

			}
		});

		Button buttonRotateLeft = (Button) dialog.findViewById(R.id.buttonRotateLeft);
		buttonRotateLeft.setLayoutParams(size);
		buttonRotateLeft.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				button_id[item] = "button/button_rotateleft_normal.png";

				// Update image when return touchUp
				try {
					imageView.setImageDrawable(Drawable.createFromStream(getAssets().open(button_id[item]), null));
					AnimationSet as = new AnimationSet(true);
					Animation aa = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, img1.getWidth() / 2, img1.getHeight() / 2);
					aa.setDuration(500);
					as.addAnimation(aa);
					aa = new AlphaAnimation(0.0f, 1.0f);
					aa.setDuration(500);
					as.addAnimation(aa);
					as.setInterpolator(new DecelerateInterpolator()); // control animation speed
					as.setFillEnabled(true);
					as.setFillAfter(true);
					imageView.setAnimation(as);
				} catch (IOException e) {
					e.printStackTrace();
				}
				dialog.cancel();

			}
		});

		Button buttonRotateRight = (Button) dialog.findViewById(R.id.buttonRotateRight);
		buttonRotateRight.setLayoutParams(size);
		buttonRotateRight.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				button_id[item] = "button/button_rotateright_normal.png";

				// Update image when return touchUp
				try {
					imageView.setImageDrawable(Drawable.createFromStream(getAssets().open(button_id[item]), null));
					AnimationSet as = new AnimationSet(true);
					Animation aa = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, img1.getWidth() / 2, img1.getHeight() / 2);
					aa.setDuration(500);
					as.addAnimation(aa);
					aa = new AlphaAnimation(0.0f, 1.0f);
					aa.setDuration(500);
					as.addAnimation(aa);
					as.setInterpolator(new DecelerateInterpolator()); // control animation speed
					as.setFillEnabled(true);
					as.setFillAfter(true);
					imageView.setAnimation(as);
				} catch (IOException e) {
					e.printStackTrace();
				}
				dialog.cancel();

			}
		});

		Button buttonNone = (Button) dialog.findViewById(R.id.buttonNone);
		buttonNone.setLayoutParams(size);
		buttonNone.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// send_command sends nothing for button_none, so a corner set to it no longer
				// issues commands.
				button_id[item] = "button/button_none.png";

				// Update image when return touchUp
				try {
					imageView.setImageDrawable(Drawable.createFromStream(getAssets().open(button_id[item]), null));
					AnimationSet as = new AnimationSet(true);
					Animation aa = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, img1.getWidth() / 2, img1.getHeight() / 2);
					aa.setDuration(500);
					as.addAnimation(aa);
					aa = new AlphaAnimation(0.0f, 1.0f);
					aa.setDuration(500);
					as.addAnimation(aa);
					as.setInterpolator(new DecelerateInterpolator()); // control animation speed
					as.setFillEnabled(true);
					as.setFillAfter(true);
					imageView.setAnimation(as);
				} catch (IOException e) {
					e.printStackTrace();
				}
				dialog.cancel();

			}
		});

		// show returns at once; the choices take effect later, in the click listeners.
		dialog.show();
	}

	/**
	 * Returns the normal-state image for a command path, accepting either its _normal or its
	 * _pressed name; button_none maps to itself. An unknown path, or an IOException, returns null,
	 * and setImageDrawable(null) then leaves the corner with no image.
	 */
	public Drawable setToNormal(String resId) {
		Drawable temp = null;

		try {
			if (resId.equals("button/button_autograb_normal.png") || resId.equals("button/button_autograb_pressed.png")) {
				temp = Drawable.createFromStream(getAssets().open(
					"button/button_autograb_normal.png"), null);
			} else if (resId.equals("button/button_autorelease_normal.png") || resId.equals("button/button_autorelease_pressed.png")) {
				temp = Drawable.createFromStream(getAssets().open(
					"button/button_autorelease_normal.png"), null);
			} else if (resId.equals("button/button_grab_normal.png") || resId.equals("button/button_grab_pressed.png")) {
				temp = Drawable.createFromStream(getAssets().open(
					"button/button_grab_normal.png"), null);
			} else if (resId.equals("button/button_release_normal.png") || resId.equals("button/button_release_pressed.png")) {
				temp = Drawable.createFromStream(getAssets().open(
					"button/button_release_normal.png"), null);
			} else if (resId.equals("button/button_rotateleft_normal.png") || resId.equals("button/button_rotateleft_pressed.png")) {
				temp = Drawable.createFromStream(getAssets().open(
					"button/button_rotateleft_normal.png"), null);
			} else if (resId.equals("button/button_rotateright_normal.png") || resId.equals("button/button_rotateright_pressed.png")) {
				temp = Drawable.createFromStream(getAssets().open(
					"button/button_rotateright_normal.png"), null);
			} else if (resId.equals("button/button_none.png")) {
				temp = Drawable.createFromStream(getAssets().open(
					"button/button_none.png"), null);
			} else {
				Log.i(TAG, "Set to normal return null");
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return temp;
	}

	/**
	 * Same mapping as setToNormal but returning the pressed image; button_none has only one image,
	 * so it is returned in both states.
	 */
	public Drawable setToPressed(String resId) {
		Drawable temp = null;

		try {
			if (resId.equals("button/button_autograb_normal.png") || resId.equals("button/button_autograb_pressed.png")) {
				temp = Drawable.createFromStream(getAssets().open(
					"button/button_autograb_pressed.png"), null);
			} else if (resId.equals("button/button_autorelease_normal.png") || resId.equals("button/button_autorelease_pressed.png")) {
				temp = Drawable.createFromStream(getAssets().open(
					"button/button_autorelease_pressed.png"), null);
			} else if (resId.equals("button/button_grab_normal.png") || resId.equals("button/button_grab_pressed.png")) {
				temp = Drawable.createFromStream(getAssets().open(
					"button/button_grab_pressed.png"), null);
			} else if (resId.equals("button/button_release_normal.png") || resId.equals("button/button_release_pressed.png")) {
				temp = Drawable.createFromStream(getAssets().open(
					"button/button_release_pressed.png"), null);
			} else if (resId.equals("button/button_rotateleft_normal.png") || resId.equals("button/button_rotateleft_pressed.png")) {
				temp = Drawable.createFromStream(getAssets().open(
					"button/button_rotateleft_pressed.png"), null);
			} else if (resId.equals("button/button_rotateright_normal.png") || resId.equals("button/button_rotateright_pressed.png")) {
				temp = Drawable.createFromStream(getAssets().open(
					"button/button_rotateright_pressed.png"), null);
			} else if (resId.equals("button/button_none.png")) {
				temp = Drawable.createFromStream(getAssets().open(
					"button/button_none.png"), null);
			} else {
				Log.i(TAG, "Set to pressed return null");
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return temp;
	}

	/**
	 * Turns a corner's command path into one byte: autograb 0x41, autorelease 0x42, grab 0x43,
	 * release 0x44, rotate left 0x45, rotate right 0x46. A byte equal to chkData is not resent, so
	 * a held or retouched corner sends once until another byte intervenes, such as the 0x30 sent
	 * on finger-up. Only _normal paths match; button_none and any other path send nothing.
	 */
	public void send_command(String resId) {
		if (resId.equals("button/button_autograb_normal.png")) {
			if (chkData != 0x41) {
				mChatService.write(new byte[] { 0x41 });
				chkData = 0x41;
			}
		} else if (resId.equals("button/button_autorelease_normal.png")) {
			if (chkData != 0x42) {
				mChatService.write(new byte[] { 0x42 });
				chkData = 0x42;
			}
		} else if (resId.equals("button/button_grab_normal.png")) {
			if (chkData != 0x43) {
				mChatService.write(new byte[] { 0x43 });
				chkData = 0x43;
			}
		} else if (resId.equals("button/button_release_normal.png")) {
			if (chkData != 0x44) {
				mChatService.write(new byte[] { 0x44 });
				chkData = 0x44;
			}
		} else if (resId.equals("button/button_rotateleft_normal.png")) {
			if (chkData != 0x45) {
				mChatService.write(new byte[] { 0x45 });
				chkData = 0x45;
			}
		} else if (resId.equals("button/button_rotateright_normal.png")) {
			if (chkData != 0x46) {
				mChatService.write(new byte[] { 0x46 });
				chkData = 0x46;
			}
		} else if (resId.equals("button/button_none.png")) {
			;
		}
	}

	// The Handler that gets information back from the BluetoothService
	private final Handler mHandler = new Handler() {
		// The handler was created during Activity construction, so messages arrive on the main
		// thread, where showing Toasts is allowed.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				break;
			case MESSAGE_WRITE:
				byte[] writeBuf = (byte[]) msg.obj;
				// construct a string from the buffer
				String writeMessage = new String(writeBuf);
				break;
			case MESSAGE_READ:
				byte[] readBuf = (byte[]) msg.obj;
				// construct a string from the valid bytes in the buffer
				String readMessage = new String(readBuf, 0, msg.arg1);

				break;
			// Stores the connected device's name from the DEVICE_NAME bundle key, then shows and
			// logs it.
			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Toast.makeText(getApplicationContext(), "Connected to " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
				Log.i(TAG, "Connected to " + mConnectedDeviceName);
				
				break;
			// Shows whatever text the sender put under the TOAST key.
			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	private SensorEventListener accelerationListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		// Acts only in TILT_MODE, at most once per cooldown, and then always writes a byte, even
		// one that repeats the last, unlike the touch path. device_type is the screen size class
		// read in onCreate. It swaps axes: XLARGE screens test x for the first two cases and y for
		// the last two, while other screens test y and then x. The tests run in order, so an
		// earlier match wins.
		public void onSensorChanged(SensorEvent event) {
			x = event.values[0];
			y = event.values[1];

			if (mode == TILT_MODE) {
				if ((System.currentTimeMillis() - startTime) > cooldown) {
					// startTime is updated before classifying, so a neutral reading also starts a
					// new cooldown.
					startTime = System.currentTimeMillis();

					// Worked cases on a screen that is not XLARGE: x 1, y 4 sends 0x36 and lights
					// img8; x 1, y -4 sends 0x34 and lights img2; x 7, y 0 sends 0x32 and lights
					// img4; x -1, y 0 sends 0x38 and lights img6; x 3, y 1 matches nothing, sends
					// 0x30 and dims all four arrows.
					if ((x <= -3 && device_type == Configuration.SCREENLAYOUT_SIZE_XLARGE) || (y >= 3 && device_type != Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
						img2.setAlpha(20);
						img2Alpha = 20;
						img4.setAlpha(20);
						img4Alpha = 20;
						img6.setAlpha(20);
						img6Alpha = 20;
						img8.setAlpha(255);
						img8Alpha = 255;

						mChatService.write(new byte[] { 0x36 });
						chkData = 0x36;
						chkDirection = 6;

					} else if ((x >= 3 && device_type == Configuration.SCREENLAYOUT_SIZE_XLARGE) || (y <= -3 && device_type != Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
						img2.setAlpha(255);
						img2Alpha = 255;
						img4.setAlpha(20);
						img4Alpha = 20;
						img6.setAlpha(20);
						img6Alpha = 20;
						img8.setAlpha(20);
						img8Alpha = 20;

						mChatService.write(new byte[] { 0x34 });
						chkData = 0x34;
						chkDirection = 4;

					} else if ((y >= 6 && device_type == Configuration.SCREENLAYOUT_SIZE_XLARGE) || (x >= 6 && device_type != Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
						img2.setAlpha(20);
						img2Alpha = 20;
						img4.setAlpha(255);
						img4Alpha = 255;
						img6.setAlpha(20);
						img6Alpha = 20;
						img8.setAlpha(20);
						img8Alpha = 20;

						mChatService.write(new byte[] { 0x32 });
						chkData = 0x32;
						chkDirection = 2;

					} else if ((y <= 0 && device_type == Configuration.SCREENLAYOUT_SIZE_XLARGE) || (x <= 0 && device_type != Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
						img2.setAlpha(20);
						img2Alpha = 20;
						img4.setAlpha(20);
						img4Alpha = 20;
						img6.setAlpha(255);
						img6Alpha = 255;
						img8.setAlpha(20);
						img8Alpha = 20;

						mChatService.write(new byte[] { 0x38 });
						chkData = 0x38;
						chkDirection = 8;

					} else {
						img2.setAlpha(20);
						img2Alpha = 20;
						img4.setAlpha(20);
						img4Alpha = 20;
						img6.setAlpha(20);
						img6Alpha = 20;
						img8.setAlpha(20);
						img8Alpha = 20;

						mChatService.write(new byte[] { 0x30 });
						chkData = 0x30;
						chkDirection = 0;
					}
				}
			}
		}
	};

	/**
	 * Creates the service bound to mHandler and only then attaches the touch listener, because
	 * every touch path writes through mChatService. It is reached from onStart when Bluetooth is
	 * already on, or from onActivityResult once the user enables it.
	 */
	private void setupChat() {
		Log.d(TAG, "setupChat()");

		// Initialize the BluetoothService to perform bluetooth connections
		mChatService = new BluetoothService(this, mHandler);

		// Initialize the buffer for outgoing messages
		mOutStringBuffer = new StringBuffer("");

		// Returning true consumes ACTION_DOWN, which is what makes the view keep sending MOVE and
		// UP events for the rest of the gesture.
		screenDisplay.setOnTouchListener( new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// DOWN and MOVE both go through ButtonDirection, so sliding a finger across cells
				// changes the command without lifting it.
				case MotionEvent.ACTION_DOWN:
					screenDisplay.setEnabled(false);
					ButtonDirection(event.getX(), event.getY());
					screenDisplay.setEnabled(true);

					break;
				// Lifting the finger restores the arrows in BUTTON_MODE and draws every corner
				// unpressed. In every mode it then sends 0x30 without checking the cooldown and
				// sets chkData to it, so the next direction or corner byte does not count as a
				// repeat.
				case MotionEvent.ACTION_UP:
					if (mode == BUTTON_MODE) {
						img2.setAlpha(255);
						img2Alpha = 255;
						img4.setAlpha(255);
						img4Alpha = 255;
						img6.setAlpha(255);
						img6Alpha = 255;
						img8.setAlpha(255);
						img8Alpha = 255;
					}
					img1.setImageDrawable(setToNormal(button_id[0]));
					img3.setImageDrawable(setToNormal(button_id[1]));
					img7.setImageDrawable(setToNormal(button_id[2]));
					img9.setImageDrawable(setToNormal(button_id[3]));

					screenDisplay.setEnabled(false);

					mChatService.write(new byte[] { 0x30 });
					startTime = System.currentTimeMillis();
					chkData = 0x30;

					screenDisplay.setEnabled(true);

					break;
				case MotionEvent.ACTION_MOVE:
					screenDisplay.setEnabled(false);
					ButtonDirection(event.getX(), event.getY());
					screenDisplay.setEnabled(true);

					break;
				}
				return true;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d(TAG, "onActivityResult " + resultCode);

		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE_SECURE:
			// When DeviceList returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// A device chosen in DeviceList is connected with secure set to true; a cancelled
				// list does nothing.
				connectDevice(data, true);
			}
			break;
		// The result of the enable-Bluetooth prompt: on success setupChat runs now, because
		// onStart skipped it while the adapter was off.
		case REQUEST_ENABLE_BT:

			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a chat session
				setupChat();
			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d(TAG, "BT not enabled");
				// Declining the prompt, or an error, shows this toast and ends the activity.
				Toast.makeText(this, "Bluetooth was not enabled. Leaving BlueStick Control.", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	/**
	 * Reads the address that DeviceList returned under EXTRA_DEVICE_ADDRESS, resolves it to a
	 * BluetoothDevice through the adapter, and asks the service to connect. data must carry
	 * extras, and it is passed here only on RESULT_OK.
	 */
	private void connectDevice(Intent data, boolean secure) {
		Log.i(TAG, "Connect Device");
		// Get the device MAC address
		String address = data.getExtras().getString(DeviceList.EXTRA_DEVICE_ADDRESS);
		// Get the BluetoothDevice object
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// Attempt to connect to the device
		mChatService.connect(device, secure);
	}

}
