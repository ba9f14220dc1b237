package com.dalnonex.android.touchtest.automation;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.listener.TTShakeDetector;

import java.util.HashMap;
import java.util.Map;

/**
 * Hooks run around SensorManager registration calls so that accelerometer listeners also receive
 * the shake events simulated by TTAutomation.shake().
 */
public final class TTSensorManagerRecipeHelper {
    private final Map<SensorListener, SensorEventListener> mLegacyWrappers =
            new HashMap<SensorListener, SensorEventListener>();

    private void removeLegacyWrapper(SensorListener listener) {
        SensorEventListener wrapper = mLegacyWrappers.remove(listener);
        if (wrapper != null) {
            TTAutomation.removeSensorEventListener(wrapper);
        }
    }

    /**
     * @param success    whether the listener was registered
     * @param listener   the listener passed to registerListener()
     * @param sensors    the sensors passed to registerListener()
     */
    public void afterRegisterListener(boolean success, SensorListener listener, int sensors) {
        // The legacy overload without a rate defaults it to SENSOR_DELAY_NORMAL; the rate is not
        // used further.
        afterRegisterListener(success, listener, sensors, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void afterRegisterListener(boolean success, SensorListener listener, int sensors,
            int rate) {
        if (success) {
            // sensors is a bitmask, and only the accelerometer bit matters here.
            if ((sensors & SensorManager.SENSOR_ACCELEROMETER) > 0) {
                TTLog.log("Adding legacy accelerometer listener " + listener);
                // wrap the legacy listener so it receives the simulated sensor events
                SensorEventListener wrapperListener = new SensorEventListener() {

                    public void onSensorChanged(SensorEvent event) {
                        // The first real event is kept as the object that shake() later overwrites
                        // and replays.
                        if (TTShakeDetector.getInstance().getSensorEvent() == null) {
                            TTShakeDetector.getInstance().setSensorEvent(event);
                        }

                        // Values go to the legacy callback under the legacy accelerometer
                        // constant, whatever sensor produced the event.
                        listener.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, event.values);
                    }

                    public void onAccuracyChanged(Sensor sensor, int accuracy) {
                        listener.onAccuracyChanged(SensorManager.SENSOR_ACCELEROMETER, accuracy);
                    }
                };
                mLegacyWrappers.put(listener, wrapperListener);
                TTAutomation.addSensorEventListener(wrapperListener);
            }
        }
    }

    /**
     * @param success    whether the listener was registered
     * @param listener   the listener passed to registerListener()
     * @param sensor     the sensor passed to registerListener()
     * @param rate       the rate passed to registerListener()
     */
    public void afterRegisterListener(boolean success, SensorEventListener listener, Sensor sensor,
            int rate) {
        afterRegisterListener(success, listener, sensor, rate, null);
    }

    /**
     * @param success    whether the listener was registered
     * @param listener   the listener passed to registerListener()
     * @param sensor     the sensor passed to registerListener()
     * @param rate       the rate passed to registerListener()
     * @param handler    the handler passed to registerListener()
     */
    public void afterRegisterListener(boolean success, SensorEventListener listener, Sensor sensor,
            int rate, Handler handler) {
        // Only successful accelerometer registrations are tracked. The rate and handler are not
        // used.
        if (success && sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            TTLog.log("Adding accelerometer listener " + listener);
            TTAutomation.addSensorEventListener(listener);
        }
    }

    /**
     * @param listener    the listener passed to unregisterListener()
     */
    public void beforeUnregisterListener(SensorListener listener) {
        TTLog.log("Removing legacy accelerometer listener " + listener);
        removeLegacyWrapper(listener);
    }

    public void beforeUnregisterListener(SensorListener listener, int sensors) {
        TTLog.log("Removing legacy accelerometer listener " + listener);
        if ((sensors & SensorManager.SENSOR_ACCELEROMETER) > 0) {
            removeLegacyWrapper(listener);
        }
    }

    public void beforeUnregisterListener(SensorEventListener listener) {
        TTLog.log("Removing accelerometer listener " + listener);
        TTAutomation.removeSensorEventListener(listener);
    }

    public void beforeUnregisterListener(SensorEventListener listener, Sensor sensor) {
        TTLog.log("Removing accelerometer listener " + listener);
        TTAutomation.removeSensorEventListener(listener);
    }

}
