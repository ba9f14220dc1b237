/*
 * Forwards sensor listener registrations and unregistrations made through SensorManager to a
 * TTSensorManagerRecipeHelper. After each of the four matched registerListener overloads returns,
 * the advice passes the returned success flag and the call's arguments. Before each of the four
 * matched unregisterListener overloads runs, the advice passes the listener and, where given, the
 * sensors value or the sensor. Calls from this aspect and from the shake detector are excluded, so
 * the driver's own shake listener is not routed through the helper.
 */
package com.dalnonex.android.touchtest.aspects;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorListener;
import android.os.Handler;

import com.dalnonex.android.touchtest.automation.TTSensorManagerRecipeHelper;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class SensorManagerAspect {

    /**
     * With AspectJ's default singleton aspect instantiation, this one helper receives every
     * forwarded call for the whole app.
     */
    private TTSensorManagerRecipeHelper helper = new TTSensorManagerRecipeHelper();


    /**
     * Only registerListener calls declared to return boolean are matched; the afterReturning
     * advice binds that result as success.
     */
    @Pointcut("(call(boolean android.hardware.SensorManager.registerListener(..)) && !within((com.dalnonex.android.touchtest.aspects.SensorManagerAspect || com.dalnonex.android.touchtest.recording.listener.TTShakeDetector)))")
    void SensorManager_registerListener() {
    }

    /**
     * AfterReturning does not run when registerListener throws, so the helper sees only calls that
     * returned, and success may still be false.
     */
    @AfterReturning(pointcut = "(SensorManager_registerListener() && args(android.hardware.SensorListener, int))", returning = "success")
    public void afterRegisterListener(boolean success, JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        SensorListener listener = (SensorListener) args[0];
        // Join point arguments arrive boxed, so the int parameter is read back as an Integer and
        // unboxed.
        int sensors = (Integer) args[1];
        helper.afterRegisterListener(success, listener, sensors);
    }   

    @AfterReturning(pointcut = "(SensorManager_registerListener() && args(android.hardware.SensorListener, int, int))", returning = "success")
    public void afterRegisterListenerWithRate(boolean success, JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        SensorListener listener = (SensorListener) args[0];
        int sensors = (Integer) args[1];
        int rate = (Integer) args[2];
    	helper.afterRegisterListener(success, listener, sensors, rate);
	}                                                 

    @AfterReturning(pointcut = "(SensorManager_registerListener() && args(android.hardware.SensorEventListener, android.hardware.Sensor, int))", returning = "success")
    public void afterRegisterSensorListener(boolean success, JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        SensorEventListener listener = (SensorEventListener) args[0];
        Sensor sensor = (Sensor) args[1];
        int rate = (Integer) args[2];
        // The helper overload is chosen by the static types of listener and sensor, so the legacy
        // and event-listener forms reach different helper methods.
        helper.afterRegisterListener(success, listener, sensor, rate);
	}

    @AfterReturning(pointcut = "(SensorManager_registerListener() && args(android.hardware.SensorEventListener, android.hardware.Sensor, int, android.os.Handler))", returning = "success")
    public void afterRegisterSensorListenerWithHandler(boolean success, JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        SensorEventListener listener = (SensorEventListener) args[0];
        Sensor sensor = (Sensor) args[1];
        int rate = (Integer) args[2];
        Handler handler = (Handler) args[3];
    	helper.afterRegisterListener(success, listener, sensor, rate, handler);
	}                                                 



    /**
     * Before advice lets the helper act while the listener is still registered with the
     * SensorManager.
     */
    @Pointcut("(call(void android.hardware.SensorManager.unregisterListener(..)) && !within((com.dalnonex.android.touchtest.aspects.SensorManagerAspect || com.dalnonex.android.touchtest.recording.listener.TTShakeDetector)))")
    void SensorManager_unregisterListener() {
    }

    /**
     * The number of types in each args pattern separates the one-argument and two-argument
     * unregister overloads.
     */
    @Before("(SensorManager_unregisterListener() && args(android.hardware.SensorListener))")
    public void beforeUnregisterListener(JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        SensorListener listener = (SensorListener) args[0];
        helper.beforeUnregisterListener(listener);
	}

    @Before("(SensorManager_unregisterListener() && args(android.hardware.SensorListener, int))")
    public void beforeUnregisterListenerForSensors(JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        SensorListener listener = (SensorListener) args[0];
        int sensors = (Integer) args[1];
        helper.beforeUnregisterListener(listener, sensors);
	}

    @Before("(SensorManager_unregisterListener() && args(android.hardware.SensorEventListener))")
    public void beforeUnregisterSensorListener(JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        SensorEventListener listener = (SensorEventListener) args[0];
        helper.beforeUnregisterListener(listener);
	}

    @Before("(SensorManager_unregisterListener() && args(android.hardware.SensorEventListener, android.hardware.Sensor))")
    public void beforeUnregisterSensorListenerForSensor(JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        SensorEventListener listener = (SensorEventListener) args[0];
        Sensor sensor = (Sensor) args[1];
        // This platform overload removes the listener for one sensor only, so that sensor is
        // forwarded along with the listener.
        helper.beforeUnregisterListener(listener, sensor);
	}
}
