/*
 * Intercepts each execution of ListFragment.onListItemClick that takes a (ListView, View, int,
 * long) argument list and, before the method body runs, passes those arguments to a helper that
 * records the click. A single shared instance is created during static initialization. If creating
 * it throws, the cause is kept, and aspectOf later reports it inside a NoAspectBoundException.
 */
package com.dalnonex.android.touchtest.aspects;

import android.view.View;
import android.widget.ListView;

import com.dalnonex.android.touchtest.recording.TTFragmentAspectHelper;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class FragmentAspect {
    
    private TTFragmentAspectHelper m_helper;
    
    /**
     * The within exclusion keeps join points inside this aspect's own code from matching.
     */
    @Pointcut("execution(* android.app.ListFragment.onListItemClick(..)) && args(android.widget.ListView, android.view.View, int, long) && !within(com.dalnonex.android.touchtest.aspects.FragmentAspect)")
    void ListFragment_onListItemClick() {}
    
    @Before("ListFragment_onListItemClick()")
    public void beforeListItemClick(JoinPoint thisJoinPoint) {
        Object[] args = thisJoinPoint.getArgs();
        // The args pointcut fixes this order and these types, so the casts, including unboxing the
        // Integer and Long, cannot fail.
        ListView l = (ListView) args[0];
        View v = (View)args[1];
        int position = (Integer)args[2];
        long id = (Long)args[3];
        
        m_helper.beforeListItemClick(l, v, position, id);
    }
    
    public FragmentAspect() {
        m_helper = new TTFragmentAspectHelper();
    }

	/**
	* Factory method that returns the unique instance of this aspect.
	*/
	public static FragmentAspect aspectOf() {
		// Null here means static initialization failed, and ajc$initFailureCause holds the reason.
		if (FragmentAspect.ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("com_dalnonex_android_touchtest_aspects_FragmentAspect", ajc$initFailureCause);
		}
		return FragmentAspect.ajc$perSingletonInstance;
	}
	
	public static boolean hasAspect() {
		return FragmentAspect.ajc$perSingletonInstance != null;
	}
	
	/**
	 * The instance of this singleton aspect.
	 */
	public static FragmentAspect ajc$perSingletonInstance;
	private static Throwable ajc$initFailureCause;
	static { try {
		FragmentAspect.ajc$postClinit();
	} catch (Throwable throwable) {
		ajc$initFailureCause = throwable;
	}}

	private static void ajc$postClinit() {
		FragmentAspect.ajc$perSingletonInstance = new FragmentAspect();
	}
    

}
