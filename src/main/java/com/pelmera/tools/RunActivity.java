/*
 * Base activity that forwards lifecycle calls and legacy orientation and accelerometer readings to
 * a GameView. onCreate routes volume keys to music, keeps the screen on and creates the sensor and
 * media managers. onResume registers the sensor listener; onPause unregisters it and releases
 * media, so readings arrive only while the activity is resumed. gameView and logger are protected
 * fields that this class never assigns.
 */
package com.pelmera.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.WindowManager;

public class RunActivity extends Activity implements SensorListener
{
    protected GameView gameView = null;
    protected MediaManager mediaManager = null;

    protected SensorManager sensorManager = null;

    protected LogOutput logger = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    	// Setup failures are logged, not rethrown, so the activity can start with
	    	// sensorManager or mediaManager left null.
	    	try {
	    		super.onCreate(savedInstanceState);
			    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			    mediaManager = new MediaManager(this);

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                new Logger("RunActivity::onCreate()", "Exception", e);
            }
    }

  @Override
  protected void onDestroy(){
	  gameView.onTick();
      super.onDestroy();
  }

    @Override
    protected void onPause() {
    	try {
    		super.onPause();
            logger.log(2,"RunActivity::onPause() was called.");
            // Pairs with the registration in onResume, so no readings arrive while the activity is
            // paused.
            if (sensorManager != null) {
		       sensorManager.unregisterListener(this);
		   }
            if (gameView != null)
		        gameView.onPause();
            mediaManager.release();
        } catch (Exception e) {
            new Logger("RunActivity::onPause()", "Exception", e);
        }
    }

    @Override
    protected void onResume() {
    	try{
    		super.onResume();
    		if (sensorManager != null) {
		       // One registration covers both sensors by OR-ing their legacy bit masks, at the
		       // fastest delivery rate.
		       sensorManager.registerListener(this, SensorManager.SENSOR_ORIENTATION | SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_FASTEST);
		    }
            if (gameView != null) {
		       gameView.onResume();
		    }
        } catch (Exception e) {
            new Logger("RunActivity::onResume()", "Exception", e);
        }
    }

    @Override
    protected void onStop () {
        super.onStop();
    }

    @Override
    public void onAccuracyChanged( int sensor, int accuracy ) {
	}

	@Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    	logger.log(1, "RunActivity.onActivityResult() was called...");
    	// The result reaches gameView before the base class sees it.
    	gameView.onActivityResult(requestCode, resultCode, data);
    	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSensorChanged (int sensor, float[] values ) {
    	// Locking on the activity keeps readings from interleaving. Orientation values go to
    	// setRotation and accelerometer x, y, z to trackTarget, each only once a gameView exists.
    	synchronized (this) {
		    if (sensor == SensorManager.SENSOR_ORIENTATION) {
		      if (gameView != null) {
		    	  gameView.setRotation(values[0], values[1], values[2]);
		      }
		    }
		    if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
				if (gameView != null) {
			    	  gameView.trackTarget(values[0],values[1],values[2]);
				}
		    }
    	}
	}
}
