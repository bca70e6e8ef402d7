package com.renvoza.BlueStickControl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;

public class Instruction extends Activity {
	
Thread thread;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
        // The title feature must be requested before setContentView, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.instruction);
        
        // Show the instructions briefly, then move on to the main screen
        Runnable runnable = new Runnable()
        {
        	public void run(){
        		try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						// onDestroy interrupted the wait: the user left, or the screen is recreated.
						return;
					}
        		Intent go = new Intent(Instruction.this, Main.class);
        		startActivity(go);
        		// Finishing removes this screen from the back stack, so Back does not return to
        		// it.
        		finish();
        	}
        };
		
		// The wait runs on a separate thread so the UI thread can draw the instructions instead of
		// freezing for two seconds.
		thread = new Thread(runnable);
		thread.start();
       
       
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		thread.interrupt();
	}

}
