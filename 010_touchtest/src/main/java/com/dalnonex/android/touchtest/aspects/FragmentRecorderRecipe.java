/*
 * After each ArrayAdapter.getView execution returns, this aspect passes the returned row view and
 * its position to TTRecorder.addFragmentView. Like the other aspects, it builds its single
 * instance in the static initializer. If that fails, the error is kept as the cause that aspectOf
 * reports.
 */
package com.dalnonex.android.touchtest.aspects;

import android.view.View;

import com.dalnonex.android.touchtest.recording.TTRecorder;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class FragmentRecorderRecipe {
    private static Throwable initFailureCause;
    public static FragmentRecorderRecipe perSingletonInstance;

    static {
        try {
            postClinit();
        } catch (Throwable e) {
            initFailureCause = e;
        }
    }

    @Pointcut(value = "(execution(android.view.View android.widget.ArrayAdapter.getView(..)) && !within(com.dalnonex.android.touchtest.aspects.FragmentRecorderRecipe))", argNames = "")
    void ArrayAdapter_getView() {
    }

    /**
     * The args clause limits the advice to the three-argument getView form, and returning binds
     * the result to view; for example, getView(3, convertView, parent) returning row R records (R,
     * 3).
     */
    @AfterReturning(pointcut = "(ArrayAdapter_getView() && args(int, android.view.View, android.view.ViewGroup))", returning = "view", argNames = "view")
    public void afterReturningArrayAdapterGetView(View view, JoinPoint thisJoinPoint) {
        Object args[] = thisJoinPoint.getArgs();
        // The pointcut binds only types, not values, so the position is read as the first element
        // of the argument array and unboxed from Integer.
        int position = (Integer)args[0];
        TTRecorder.addFragmentView(view, position);
    }

    public static FragmentRecorderRecipe aspectOf() {
        if(perSingletonInstance == null) {
            throw new NoAspectBoundException("com_dalnonex_android_touchtest_aspects_FragmentRecorderRecipe", initFailureCause);
        }
        return perSingletonInstance;
    }
    public static boolean hasAspect() {
        return perSingletonInstance != null;
    }
    private static void postClinit() {
        perSingletonInstance = new FragmentRecorderRecipe();
    }
}
