package com.renvoza.BlueStickControl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its launcher would, on Robolectric's phone with Bluetooth on and an
 * accelerometer, and brings up each activity that the app starts in turn. Run it with
 * mvn -B test -Dtest=StartApp (it is not part of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Robot.phone();
		Context app = RuntimeEnvironment.getApplication();

		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = null;
		while (next != null) {
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(type, next).setup().get();
			System.out.println(type.getSimpleName() + " is up");
			// Each screen moves on by itself after a few seconds, or stays
			next = null;
			for (int waited = 0; next == null && waited < 6000; waited += 100) {
				Thread.sleep(100);
				next = shadowOf(activity).getNextStartedActivity();
			}
		}
		System.out.println(activity.getClass().getSimpleName() + " is running");
	}
}
