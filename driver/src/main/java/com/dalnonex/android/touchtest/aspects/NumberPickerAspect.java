package com.dalnonex.android.touchtest.aspects;

import android.widget.NumberPicker;

import com.dalnonex.android.touchtest.automation.TTAutomation11;
import com.dalnonex.android.touchtest.recording.listener.TTOnValueChangeListener;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.runtime.internal.Conversions;

/**
 * A NumberPickerAspect aspect intercepts setOnValueChangedListener calls on android.widget.NumberPicker.
 * This allows supplying a listener which can call out to a recorder, and/or can call through to the application's listener.
 */
@Aspect
public class NumberPickerAspect
{
    // Intercept calls to NumberPicker.setOnValueChangedListener(A) and install a wrapping listener instead
    // Type names are written in full: the weaver reads this aspect from its class file, which keeps
    // no imports. It also skips methods named ajc$..., so the advice has a plain name.
    @Around(value = "(call(void android.widget.NumberPicker.setOnValueChangedListener(android.widget.NumberPicker.OnValueChangeListener)) && (args(listener) && !within((com.dalnonex.android.touchtest.aspects.NumberPickerAspect || com.dalnonex.android.touchtest.recording.TTRecorderAttachListener11))))", argNames = "thisJoinPoint,listener")
    public void aroundSetOnValueChangedListener(ProceedingJoinPoint thisJoinPoint, NumberPicker.OnValueChangeListener listener)
    {
        // The pointcut skips calls made inside this aspect and TTRecorderAttachListener11, so the
        // listeners they install are not wrapped a second time.
        try {
            // first, register the application's listener with our automation class TTAutomation11.
            NumberPicker np = (NumberPicker) thisJoinPoint.getTarget();
            // Automation later calls this stored application listener directly, not the wrapper
            // installed on the picker.
            TTAutomation11.addNumberPickerListener(np, listener);

            // now, call through to install a listener that wraps the application's listener.
            TTOnValueChangeListener watchingListener = new TTOnValueChangeListener(listener);
            // Proceeds with the original setOnValueChangedListener call, but with the wrapper as
            // its argument in place of the application's listener.
            ajc$around$com_dalnonex_android_touchtest_aspects_NumberPickerAspect$1$76ccdf45proceed(watchingListener, thisJoinPoint);
        } catch (Throwable undeclared$) {
            // Any throwable from the closure is rethrown as is, neither wrapped nor declared.
            throw rethrow$(undeclared$);
        }
    }
    
    static void ajc$around$com_dalnonex_android_touchtest_aspects_NumberPickerAspect$1$76ccdf45proceed(NumberPicker.OnValueChangeListener listener, ProceedingJoinPoint ajc$aroundClosure) throws Throwable
    {
    	// The join point takes its arguments as an Object array; Conversions.voidValue discards the
    	// result of the void call.
    	Conversions.voidValue(ajc$aroundClosure.proceed(new Object[] { listener }));
    }
    
    //-------------------------------------------------------------------------
    // aspectj weaving infrastructure
    
    public static NumberPickerAspect aspectOf() {
        // Fails only when static initialization threw, and carries that cause.
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_dalnonex_android_touchtest_aspects_NumberPickerAspect", ajc$initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    public static NumberPickerAspect ajc$perSingletonInstance;

    static {
        // A failure is kept in ajc$initFailureCause instead of escaping the class initializer, so
        // aspectOf can report it later.
        try {
            NumberPickerAspect.ajc$postClinit();
        } catch(Throwable throwable) {
            NumberPickerAspect.ajc$initFailureCause = throwable;
        }
    }

    private static Throwable ajc$initFailureCause;

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new NumberPickerAspect();
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is unchecked, so the throwable is thrown unchanged; the return type only
        // lets callers write "throw rethrow$(...)".
        throw (T) thrown;
    }
}
