package com.renvoza.BlueStickControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The splash and instruction screens, each moving on by itself. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/** Waits for the activity to start the next screen and finish; returns how many ms from start. */
	private static long opens(Activity activity, Class<?> next, long start) throws Exception {
		// The screen starts the next one, then finishes: wait for the finish, so both have happened
		while (!activity.isFinishing() && System.currentTimeMillis() - start < 8000)
			Thread.sleep(50);
		assertTrue(activity.isFinishing());
		assertEquals(next.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		return System.currentTimeMillis() - start;
	}

	@Test
	public void splashShowsTheLogoThenOpensInstruction() throws Exception {
		long start = System.currentTimeMillis();
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		ImageView logo = (ImageView) splash.findViewById(R.id.imageSplash);
		assertEquals(R.drawable.inex_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
		long waited = opens(splash, Instruction.class, start);
		assertTrue(waited + " ms", waited >= 4000 && waited < 6000);
	}

	@Test
	public void instructionShowsThePictureThenOpensMain() throws Exception {
		long start = System.currentTimeMillis();
		Activity instruction = Robolectric.buildActivity(Instruction.class).setup().get();
		ViewGroup content = (ViewGroup) instruction.findViewById(android.R.id.content);
		ImageView picture = (ImageView) content.getChildAt(0);
		assertEquals(R.drawable.imageinst, shadowOf(picture.getDrawable()).getCreatedFromResId());
		long waited = opens(instruction, Main.class, start);
		assertTrue(waited + " ms", waited >= 2000 && waited < 4000);
	}

	@Test
	public void instructionLeftWithBackOpensNothing() throws Exception {
		ActivityController<Instruction> controller = Robolectric.buildActivity(Instruction.class).setup();
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		Thread.sleep(2500);
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}
}
