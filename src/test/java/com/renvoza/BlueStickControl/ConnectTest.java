package com.renvoza.BlueStickControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Connecting to the robot and the service's lifecycle, through Main's pair button and DeviceList. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private BluetoothAdapter adapter;

	@Before
	public void setUp() {
		adapter = Robot.phone();
	}

	@Test
	public void pickingAPairedRobotConnectsIt() throws Exception {
		shadowOf(adapter).setBondedDevices(Collections.singleton(Robot.device()));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.imageView11).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;

		DeviceList list = Robolectric.buildActivity(DeviceList.class, request).setup().visible().get();
		ListView paired = (ListView) list.findViewById(R.id.paired_devices);
		assertEquals("Robot\n" + Robot.ADDRESS, paired.getItemAtPosition(0));
		shadowOf(paired).performItemClick(0);
		assertTrue(list.isFinishing());
		shadowOf(main).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		Robot.awaitToast("Connected to Robot");
		View screen = main.findViewById(R.id.screenDisplay);
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 50, 0));
		assertEquals("8", Robot.received());
	}

	@Test
	public void scanListsDevicesFoundAndBackPicksNothing() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ActivityController<DeviceList> controller = Robolectric.buildActivity(DeviceList.class).setup().visible();
		DeviceList list = controller.get();
		list.findViewById(R.id.button_scan).performClick();
		assertTrue(adapter.isDiscovering());
		assertEquals(View.VISIBLE, list.findViewById(R.id.title_new_devices).getVisibility());

		BluetoothDevice found = adapter.getRemoteDevice("00:1A:7D:DA:71:13");
		shadowOf(found).setName("Other");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Other\n00:1A:7D:DA:71:13", ((ListView) list.findViewById(R.id.new_devices)).getItemAtPosition(0));

		list.onBackPressed();
		controller.pause().stop().destroy();
		assertFalse(adapter.isDiscovering());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
		Robot.pick(main, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(states().contains("MESSAGE_STATE_CHANGE: 2"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLostOrFailedLinkIsToldAndTheServiceListensAgain() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Robot.connect(main);
		shadowOf(Robot.socket()).getInputStreamFeeder().close();
		Robot.awaitToast("Device connection was lost");
		assertEquals("MESSAGE_STATE_CHANGE: 1", last(states()));

		// The lost link's socket is closed now, and the shadow hands out that one again
		Robot.pick(main, Activity.RESULT_OK, new Intent().putExtra(DeviceList.EXTRA_DEVICE_ADDRESS, Robot.ADDRESS));
		Robot.awaitToast("Unable to connect device");
		assertEquals("MESSAGE_STATE_CHANGE: 1", last(states()));
	}

	@Test
	public void anIdleServiceListensAndClosingMainStopsIt() throws Exception {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("MESSAGE_STATE_CHANGE: 1", last(states()));
		Robot.connect(controller.get());
		assertTrue(Robot.socket().isConnected());

		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Robot.socket().isConnected());
		assertEquals("MESSAGE_STATE_CHANGE: 0", last(states()));
	}

	private static List<String> states() {
		return ShadowLog.getLogsForTag("BlueStick Control").stream().map(log -> log.msg)
				.filter(msg -> msg.startsWith("MESSAGE_STATE_CHANGE")).collect(java.util.stream.Collectors.toList());
	}

	private static String last(List<String> list) {
		return list.get(list.size() - 1);
	}
}
