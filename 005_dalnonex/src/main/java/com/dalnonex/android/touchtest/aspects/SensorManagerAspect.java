/*
 * Records how the app uses sensors by intercepting every SensorManager.registerListener and
 * unregisterListener call made outside this aspect and TTShakeDetector, then passing the call's
 * arguments to one shared TTSensorManagerRecipeHelper. Registration advice runs after the
 * framework call returns normally and also passes on its boolean result. Unregistration advice
 * runs before the framework call does. Each overload of the two framework methods gets its own
 * advice method, chosen by that advice's args() pattern, and each advice unpacks the arguments by
 * position and casts them.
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
     * AspectJ aspects are singletons by default, so this single helper receives every intercepted
     * registration and unregistration.
     */
    private TTSensorManagerRecipeHelper helper = new TTSensorManagerRecipeHelper();

    // RegisterListeners

    @Pointcut("call(boolean android.hardware.SensorManager.registerListener(..)) && !within((com.dalnonex.android.touchtest.aspects.SensorManagerAspect || com.dalnonex.android.touchtest.recording.listener.TTShakeDetector))")
    void registerListenerPointcut() {
    }

    /**
     * Matches the legacy two-argument overload; success binds the value registerListener returned,
     * and no advice runs if the call throws.
     */
    @AfterReturning(pointcut = "registerListenerPointcut() && args(android.hardware.SensorListener, int)", returning="success")
    public void afterRegisterListener1(boolean success, JoinPoint jp) {
        // getArgs returns the call's arguments in declaration order, with primitives boxed, which
        // is why the ints below are cast to Integer and then unboxed.
        Object args[] = jp.getArgs();
        SensorListener sensorListener = (SensorListener)args[0];
        int sensors = (Integer)args[1];
        helper.afterRegisterListener(success, sensorListener, sensors);
    }

    /**
     * Legacy overload that also carries a rate; it is forwarded to the helper's four-argument
     * form.
     */
    @AfterReturning(pointcut = "registerListenerPointcut() && args(android.hardware.SensorListener, int, int)", returning="success")
    public void afterRegisterListener2(boolean success, JoinPoint jp) {
        Object args[] = jp.getArgs();
        SensorListener sensorListener = (SensorListener)args[0];
        int sensors = (Integer)args[1];
        int rate = (Integer)args[2];
        helper.afterRegisterListener(success, sensorListener, sensors, rate);
    }

    /**
     * Modern overload taking one Sensor and a sampling period in microseconds.
     */
    @AfterReturning(pointcut = "registerListenerPointcut() && args(android.hardware.SensorEventListener, android.hardware.Sensor, int)", returning="success")
    public void afterRegisterListener3(boolean success, JoinPoint jp) {
        Object args[] = jp.getArgs();
        SensorEventListener sensorEventListener = (SensorEventListener)args[0];
        Sensor sensor = (Sensor)args[1];
        int samplingPeriodUs = (Integer)args[2];
        helper.afterRegisterListener(success, sensorEventListener, sensor, samplingPeriodUs);
    }

    /**
     * Same as above plus the Handler on which events are delivered; the helper receives it
     * unchanged.
     */
    @AfterReturning(pointcut = "registerListenerPointcut() && args(android.hardware.SensorEventListener, android.hardware.Sensor, int, android.os.Handler)", returning="success")
    public void afterRegisterListener4(boolean success, JoinPoint jp) {
        Object args[] = jp.getArgs();
        SensorEventListener sensorEventListener = (SensorEventListener)args[0];
        Sensor sensor = (Sensor)args[1];
        int samplingPeriodUs = (Integer)args[2];
        Handler handler = (Handler)args[3];
        helper.afterRegisterListener(success, sensorEventListener, sensor, samplingPeriodUs, handler);
    }

    // UnregisterListeners

    @Pointcut("call(void android.hardware.SensorManager.unregisterListener(..)) && !within((com.dalnonex.android.touchtest.aspects.SensorManagerAspect || com.dalnonex.android.touchtest.recording.listener.TTShakeDetector))")
    void unregisterListenerPointcut() {
    }

    /**
     * Before advice, so the helper is called while the framework call has not yet run.
     */
    @Before("unregisterListenerPointcut() && args(android.hardware.SensorListener)")
    public void beforeUnregisterListener1(JoinPoint jp) {
        Object args[] = jp.getArgs();
        SensorListener listener = (SensorListener)args[0];
        helper.beforeUnregisterListener(listener);
    }

    /**
     * The sensors int here is passed as given, to the helper's two-argument form.
     */
    @Before("unregisterListenerPointcut() && args(android.hardware.SensorListener, int)")
    public void beforeUnregisterListener2(JoinPoint jp) {
        Object args[] = jp.getArgs();
        SensorListener listener = (SensorListener)args[0];
        int sensors = (Integer)args[1];
        helper.beforeUnregisterListener(listener, sensors);
    }

    @Before("unregisterListenerPointcut() && args(android.hardware.SensorEventListener)")
    public void beforeUnregisterListener3(JoinPoint jp) {
        Object args[] = jp.getArgs();
        SensorEventListener sensorEventListener = (SensorEventListener)args[0];
        helper.beforeUnregisterListener(sensorEventListener);
    }
    
    /**
     * Removes one listener from a single Sensor rather than from all of its sensors; both are
     * forwarded.
     */
    @Before("unregisterListenerPointcut() && args(android.hardware.SensorEventListener, android.hardware.Sensor)")
    public void beforeUnregisterListener4(JoinPoint jp) {
        Object args[] = jp.getArgs();
        SensorEventListener sensorEventListener = (SensorEventListener)args[0];
        Sensor sensor = (Sensor)args[1];
        helper.beforeUnregisterListener(sensorEventListener, sensor);
    }    

}
