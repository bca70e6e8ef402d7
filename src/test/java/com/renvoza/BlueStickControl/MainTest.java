package com.renvoza.BlueStickControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The control screen as a user meets it, reading the bytes that reach the robot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {
	private BluetoothAdapter adapter;
	private Main main;

	@Before
	public void setUp() {
		adapter = Robot.phone();
	}

	private Main connectedMain() throws Exception {
		main = Robolectric.buildActivity(Main.class).setup().visible().get();
		Robot.connect(main);
		return main;
	}

	private void touch(int action, float x, float y) throws Exception {
		main.findViewById(R.id.screenDisplay).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Touches, then waits out Main's 100 ms gap between sends. */
	private void press(int action, float x, float y) throws Exception {
		touch(action, x, y);
		Thread.sleep(150);
	}

	private void tap(float x, float y) throws Exception {
		press(MotionEvent.ACTION_DOWN, x, y);
		press(MotionEvent.ACTION_UP, x, y);
	}

	private void key(int keyCode) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	private boolean shows(int id, String asset) throws Exception {
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) main.findViewById(id)).getDrawable();
		return shown.getBitmap().sameAs(BitmapFactory.decodeStream(main.getAssets().open(asset)));
	}

	private int alpha(int id) {
		return ((ImageView) main.findViewById(id)).getImageAlpha();
	}

	@Test
	public void withoutBluetoothMainCloses() {
		shadowOf(adapter).setAddress(null);
		main = Robolectric.buildActivity(Main.class).create().get();
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());

		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ShadowToast.reset();
		main = Robolectric.buildActivity(Main.class).create().get();
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void withBluetoothOffMainAsksToTurnItOn() {
		shadowOf(adapter).setEnabled(false);
		main = Robolectric.buildActivity(Main.class).setup().get();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		assertNotNull(shadowOf((View) main.findViewById(R.id.screenDisplay)).getOnTouchListener());
		assertFalse(main.isFinishing());

		main = Robolectric.buildActivity(Main.class).setup().get();
		request = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals("Bluetooth was not enabled. Leaving BlueStick Control.", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void theArrowPadDrivesTheRobot() throws Exception {
		connectedMain();
		press(MotionEvent.ACTION_DOWN, 160, 160); // centre cell
		press(MotionEvent.ACTION_MOVE, 250, 330); // below the grid
		assertEquals("", Robot.received());

		press(MotionEvent.ACTION_MOVE, 160, 50);
		assertEquals(50, alpha(R.id.imageView2));
		press(MotionEvent.ACTION_MOVE, 170, 60);
		press(MotionEvent.ACTION_MOVE, 50, 160);
		press(MotionEvent.ACTION_MOVE, 270, 160);
		press(MotionEvent.ACTION_MOVE, 160, 270);
		assertEquals(50, alpha(R.id.imageView8));
		assertEquals(255, alpha(R.id.imageView2));
		touch(MotionEvent.ACTION_UP, 160, 270);
		assertEquals("84620", Robot.received());
	}

	@Test
	public void eachCornerSendsItsCommandOncePerPress() throws Exception {
		connectedMain();
		assertTrue(shows(R.id.imageView1, "button/button_grab_normal.png"));
		press(MotionEvent.ACTION_DOWN, 50, 50);
		assertTrue(shows(R.id.imageView1, "button/button_grab_pressed.png"));
		press(MotionEvent.ACTION_MOVE, 60, 60);
		press(MotionEvent.ACTION_UP, 60, 60);
		assertTrue(shows(R.id.imageView1, "button/button_grab_normal.png"));
		tap(270, 50);
		tap(50, 270);
		tap(270, 270);
		assertEquals("C0D0E0F0", Robot.received());
	}

	@Test
	public void tiltModeDrivesByTheAccelerometer() throws Exception {
		connectedMain();
		SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		View modeSwitch = main.findViewById(R.id.imageView10);
		modeSwitch.performClick();
		assertEquals(R.drawable.button_mode_tilt, shadowOf(modeSwitch.getBackground()).getCreatedFromResId());
		assertEquals("0", Robot.received());

		// right, left, down, up, level; a second tilt within 100 ms sends nothing
		float[][] tilts = { { 0, 5 }, { 0, -5 }, { 7, 0 }, { -1, 0 }, { 3, 0 } };
		int[] lit = { R.id.imageView8, R.id.imageView2, R.id.imageView4, R.id.imageView6 };
		for (int i = 0; i < tilts.length; i++) {
			Thread.sleep(150);
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { tilts[i][0], tilts[i][1], 9 }).build());
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { 3, 0, 9 }).build());
			assertEquals("64280".substring(i, i + 1), Robot.received());
			for (int id : lit)
				assertEquals(i < lit.length && id == lit[i] ? 255 : 20, alpha(id));
		}

		modeSwitch.performClick();
		assertEquals(R.drawable.button_mode_button, shadowOf(modeSwitch.getBackground()).getCreatedFromResId());
		assertEquals("0", Robot.received());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void menuLetsTheCornersBeReassigned() throws Exception {
		connectedMain();
		key(KeyEvent.KEYCODE_MENU);
		assertFalse(main.findViewById(R.id.imageView10).isEnabled());
		assertFalse(main.findViewById(R.id.imageView11).isEnabled());
		press(MotionEvent.ACTION_DOWN, 50, 50);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.buttonAutoGrab).performClick();
		assertFalse(dialog.isShowing());
		press(MotionEvent.ACTION_UP, 50, 50);
		assertTrue(shows(R.id.imageView1, "button/button_autograb_normal.png"));
		press(MotionEvent.ACTION_DOWN, 270, 50);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonNone).performClick();
		press(MotionEvent.ACTION_UP, 270, 50);
		assertTrue(shows(R.id.imageView3, "button/button_none.png"));

		key(KeyEvent.KEYCODE_BACK);
		assertTrue(main.findViewById(R.id.imageView10).isEnabled());
		assertFalse(main.isFinishing());
		tap(50, 50);
		tap(270, 50);
		assertEquals("00A00", Robot.received());
	}

	@Test
	public void cornerAssignmentsAreRestoredOnReopening() throws Exception {
		ActivityController<Main> first = Robolectric.buildActivity(Main.class).setup().visible();
		main = first.get();
		key(KeyEvent.KEYCODE_MENU);
		touch(MotionEvent.ACTION_DOWN, 50, 50);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonRelease).performClick();
		key(KeyEvent.KEYCODE_MENU);
		first.pause().stop().destroy();

		connectedMain();
		assertTrue(shows(R.id.imageView1, "button/button_release_normal.png"));
		touch(MotionEvent.ACTION_DOWN, 50, 50);
		assertEquals("D", Robot.received());
	}

	@Test
	public void backLeavesMain() {
		main = Robolectric.buildActivity(Main.class).setup().get();
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(main.isFinishing());
	}
}
