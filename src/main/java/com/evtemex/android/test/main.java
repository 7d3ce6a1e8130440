/*
 * Hosts the RotationView and feeds it accelerometer readings. onResume keeps the screen on, marks
 * the view unpaused and registers for the first accelerometer. onPause undoes those steps.
 * onSensorChanged remaps the raw axes to the current screen orientation and writes them into the
 * public fields that the view's drawing thread reads each frame.
 */
package com.evtemex.android.test;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.List;

public class main extends Activity implements SensorEventListener {

	public float mAccelX = 0.0f;

	/**
	 * With the default 0 and 9.8, atan2 gives 0, so the bitmap is upright until the first sensor
	 * event.
	 */
	public float mAccelY = 9.8f;

	private SensorManager mSensorManager;
	/**
	 * Records whether registration succeeded, so onPause unregisters only when a listener is
	 * active.
	 */
	private boolean mRegisteredSensor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mRegisteredSensor = false;

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	protected void onResume() {
		super.onResume();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Relies on the layout declaring SurfaceView01 as a RotationView.
		RotationView rotationSurfaceView = (RotationView) findViewById(R.id.SurfaceView01);
		rotationSurfaceView.mPause = false;

		List<Sensor> list;

		list = mSensorManager
				.getSensorList(Sensor.TYPE_ACCELEROMETER);
		// On a device with no accelerometer, nothing is registered and the fields keep their
		// defaults.
		if (list.size() > 0) {

			Sensor sensor = list.get(0);
			mRegisteredSensor = mSensorManager.registerListener(this, sensor,
					SensorManager.SENSOR_DELAY_UI);
		}
	}

	protected void onPause() {
		super.onPause();

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		RotationView rotationSurfaceView = (RotationView) findViewById(R.id.SurfaceView01);
		rotationSurfaceView.mPause = true;

		if (mRegisteredSensor) {
			mSensorManager.unregisterListener(this);
			mRegisteredSensor = false;
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

			// Map the axes to the screen depending on orientation and whether
			// the device faces up or down.
			switch (getResources().getConfiguration().orientation) {

			case Configuration.ORIENTATION_PORTRAIT:
				// The sign of the z value separates face-up from face-down. For example, portrait
				// face-down with (3, 5, -9) stores X = 5 and Y = -3.
				if (event.values[2] >= 0) {
					mAccelX = event.values[0];
					mAccelY = event.values[1];
				} else {
					mAccelX = event.values[1];
					mAccelY = -event.values[0];
				}
				break;

			// Landscape face-up with (3, 5, 9) stores X = -5 and Y = 3. Any orientation other than
			// portrait or landscape leaves both fields unchanged.
			case Configuration.ORIENTATION_LANDSCAPE:
				if (event.values[2] >= 0) {
					mAccelX = -event.values[1];
					mAccelY = event.values[0];
				} else {
					mAccelX = event.values[0];
					mAccelY = event.values[1];
				}
				break;
			}
		}
	}
}
