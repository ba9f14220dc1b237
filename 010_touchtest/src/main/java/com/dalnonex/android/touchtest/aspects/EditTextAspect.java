/*
 * Weaves recording hooks around EditText. Each setText call on an EditText target is bracketed by
 * the helper's beforeSetText and afterSetText, unless the call is made from the touchtest packages
 * or inside a support Fragment's onActivityResult. Any listener passed to
 * EditText.setOnKeyListener is swapped for a TTOnKeyListener wrapping it before the real call
 * runs. One instance is built during static initialization and returned by aspectOf.
 */
package com.dalnonex.android.touchtest.aspects;

import android.view.View;
import android.widget.EditText;

import com.dalnonex.android.touchtest.recording.TTEditTextRecorderHelper;
import com.dalnonex.android.touchtest.recording.listener.view.TTOnKeyListener;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

@Aspect
public class EditTextAspect {
    /**
     * Holds whatever postClinit threw, so aspectOf can report it as the cause when no instance
     * exists.
     */
    private static Throwable initFailureCause;
    public static EditTextAspect perSingletonInstance;
    /**
     * Both setText advices run on the single instance and so call this same helper object.
     */
    private TTEditTextRecorderHelper helper = new TTEditTextRecorderHelper();

    static {
        // A failed construction is caught here, so the class still loads; perSingletonInstance
        // stays null and hasAspect then returns false.
        try {
            postClinit();
        } catch (Throwable e) {
            initFailureCause = e;
        }
    }

    /**
     * Calls made from the touchtest packages are excluded, so setText calls made by the recorder
     * itself do not trigger this advice.
     */
    @Pointcut(value = "(call(* setText(..)) && (!withincode(* android.support.v4.app.Fragment.onActivityResult(..)) && (target(android.widget.EditText) && (!within(com.dalnonex.android.touchtest.aspects.EditTextAspect) && !within(com.dalnonex.android.touchtest..*)))))", argNames = "")
    void EditText_setText() {
    }

    @After(value = "EditText_setText()", argNames = "")
    public void afterEditTextSetText(JoinPoint thisJoinPoint) {
        // The target(EditText) clause guarantees the target is an EditText, so this cast matches
        // the pointcut.
        EditText editText = (EditText)thisJoinPoint.getTarget();
        helper.afterSetText(editText);
    }

    @Before(value = "EditText_setText()", argNames = "")
    public void beforeEditTextSetText(JoinPoint thisJoinPoint) {
        EditText editText = (EditText)thisJoinPoint.getTarget();
        helper.beforeSetText(editText);
    }

    @Around(value = "(call(void android.widget.EditText.setOnKeyListener(android.view.View.OnKeyListener)) && (args(listener) && !within(com.dalnonex.android.touchtest.aspects.EditTextAspect)))", argNames = "listener,ajc$aroundClosure")
    public void aroundSetOnKeyListener(View.OnKeyListener listener, AroundClosure ajc$aroundClosure) {
        try {
            // The real setOnKeyListener receives the wrapper in place of the caller's listener.
            proceedSetOnKeyListener(new TTOnKeyListener(listener), ajc$aroundClosure);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    static void proceedSetOnKeyListener(View.OnKeyListener listener, AroundClosure ajc$aroundClosure) throws Throwable {
        // run executes the intercepted call with the given argument array, and voidValue discards
        // its void result.
        Conversions.voidValue(ajc$aroundClosure.run(new Object[]{listener,}));
    }
    public static EditTextAspect aspectOf() {
        if(perSingletonInstance == null) {
            throw new NoAspectBoundException("com_dalnonex_android_touchtest_aspects_EditTextAspect", initFailureCause);
        }
        return perSingletonInstance;
    }
    public static boolean hasAspect() {
        return perSingletonInstance != null;
    }
    private static void postClinit() {
        perSingletonInstance = new EditTextAspect();
    }

    // Rethrows any throwable unchecked, so the advice keeps its signature.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
