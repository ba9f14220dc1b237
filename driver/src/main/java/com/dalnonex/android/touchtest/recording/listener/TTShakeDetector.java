package com.dalnonex.android.touchtest.recording.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.dalnonex.android.touchtest.TouchTestDriver;

import java.util.List;

/*
 * Detects shakes of the device from accelerometer readings.
 */
public class TTShakeDetector implements SensorEventListener {

	private TTOnShakeListener m_shakeListener;

	/**
	 * Starting at -1 lets the first event pass the 200 ms check and the first shake pass the 1800
	 * ms check.
	 */
	private long lastReceivedSensorEventTime = -1;
	private long lastPublishedEventTime = -1;
	private float currentX;
	private float lastX;
	private float currentY;
	private float lastY;
	private float currentZ;
	private float lastZ;

	/*
	 * The threshold for detecting a shake.
	 * Should be increased if false positives are an issue.
	 * Should be lowered if shakes are not initially detected.
	 */
	private static final int SHAKE_THRESHOLD = 400;

	private static TTShakeDetector instance = null;

	private SensorEvent m_sensorEvent = null;

	/**
	 * Retrieve the shared instance, creating and registering it on first use.
	 * @return the shake detector
	 */
	public static synchronized TTShakeDetector getInstance() {
		
		if (instance == null) {
			// The first caller's activity is the context; with no accelerometer the listener is
			// never registered.
			instance = new TTShakeDetector(TouchTestDriver.getInstance().getActivity());
		}
		
		return instance;
	}


	/**
	 * Registers this detector for updates of the first accelerometer, if any.
	 */
	private TTShakeDetector(Context context) {
		m_shakeListener = new TTOnShakeListener();
		SensorManager sensormanager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensors = sensormanager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if ((sensors != null) && (sensors.size() > 0))
			sensormanager.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * Computes the movement speed from accelerometer values and
	 * notifies the shake listener when a shake is detected.
	 */
	public void onSensorChanged(final SensorEvent event) {
		
		// Only the first event is kept; later events never replace it here.
		if (m_sensorEvent == null) {
			//If it's currently null - we will keep the first sensor event.
			setSensorEvent(event);
		}
		
		long now = SystemClock.uptimeMillis();

		// check if more than 200 ms have passed since the last handled event
		if ((now - lastReceivedSensorEventTime) > 200) {

			long diffTime = (now - lastReceivedSensorEventTime);
			lastReceivedSensorEventTime = now;

			currentX = event.values[0];
			currentY = event.values[1];
			currentZ = event.values[2];

			// Sums all axes, so opposite changes on two axes cancel out.
			float delta = Math.abs(currentX + currentY + currentZ - lastX - lastY - lastZ);
			// Example: a delta of 10 over 250 ms gives 400, which does not pass the strict check
			// below.
			final float speed =  (delta / diffTime) * 10000.0f;
			
			if (speed > SHAKE_THRESHOLD) {
				//Ignore shakes within 1800 ms of the last published one
				if ((now - lastPublishedEventTime) > 1800) {
					lastPublishedEventTime = now;
					m_shakeListener.onShake();	
				}							
			}

			// Updated only for events that passed the 200 ms check, so deltas compare handled
			// readings.
			lastX = currentX;
			lastY = currentY;
			lastZ = currentZ;
		}
	}

	public void setSensorEvent( SensorEvent sensorEvent) {
		m_sensorEvent = sensorEvent;
	}

	public SensorEvent getSensorEvent() {
		return m_sensorEvent;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

}
