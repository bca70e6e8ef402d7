/*
 * Plays a scale-and-fade-in animation on the splash image, while a background thread waits four
 * seconds and then opens the Instruction screen and finishes this one. The thread field is shared
 * by onCreate and onDestroy, so that destroying the screen stops the pending navigation.
 */
package com.renvoza.BlueStickControl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

public class SplashScreen extends Activity {
	
int width, height;
ImageView imageSplash;
Thread thread;

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.splashscreen);
        
        Display display = getWindowManager().getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight();
        
        imageSplash = (ImageView)findViewById(R.id.imageSplash);          
        imageSplash.setVisibility(View.INVISIBLE);
        
    	AnimationSet as = new AnimationSet(true);
    	// Shrinks from 60% to 50% on both axes about a pivot in pixels at half the display size; a
    	// 480x800 display gives a pivot of (240, 400).
    	Animation aa = new ScaleAnimation(0.6f, 0.5f, 0.6f, 0.5f, width/2, height/2);
    	aa.setDuration(2000);
    	// Both animations wait 1000 ms before running for 2000 ms.
    	aa.setStartOffset(1000);
    	
    	as.addAnimation(aa);
    	
    	aa = new AlphaAnimation(0.0f, 1.0f);
    	aa.setDuration(2000);
    	aa.setStartOffset(1000);
    	as.addAnimation(aa);  
    	
    	// Fill-after keeps the image at 50% scale and full opacity once the animations end, rather
    	// than snapping back.
    	as.setFillEnabled(true);
    	as.setFillAfter(true);
    	as.setInterpolator(new DecelerateInterpolator());
    	as.setStartTime(1000);
    	
    	imageSplash.startAnimation(as);
    	imageSplash.setVisibility(View.VISIBLE);
        
        // Let the splash animation play, then open the instruction screen
        Runnable runnable = new Runnable()
        {
        	public void run(){
        		try {
						// The 4000 ms wait covers the 1000 ms offset plus the 2000 ms animation.
						Thread.sleep(4000);
					} catch (InterruptedException e) {
						// onDestroy interrupted the wait: the user left, or the screen is recreated.
						return;
					}
        		Intent go = new Intent(SplashScreen.this, Instruction.class);
        		startActivity(go);
        		finish();
        	}
        };
		
		thread = new Thread(runnable);
		thread.start();
       
       
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The interrupt makes the sleep throw, so run returns without opening Instruction.
		thread.interrupt();
	}

}
