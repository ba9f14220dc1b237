/*
 * Feeds list and fragment view lifecycles to TTRecorder. After each ArrayAdapter.getView returns,
 * the returned row view and its position are registered with the recorder. Before any framework or
 * support-library Fragment runs onDestroyView, onDestroyClean clears the recorder's fragment
 * state, so stale rows are not kept once the fragment's views go away.
 */
package com.dalnonex.android.touchtest.aspects;

import android.view.View;

import com.dalnonex.android.touchtest.recording.TTRecorder;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
@SuppressWarnings("UnusedDeclaration")
public class FragmentRecorderRecipe {
    
	@Pointcut(value = "(execution(android.view.View android.widget.ArrayAdapter.getView(..)) && "+
              			"!within(com.dalnonex.android.touchtest.aspects.FragmentRecorderRecipe)"+
                      ")")
     void ArrayAdapter_getView() {}

     /**
      * The returned row is bound as view, and args(int, View, ViewGroup) guarantees that the first
      * argument is the integer position.
      */
     @AfterReturning(pointcut = "(ArrayAdapter_getView() && args(int, android.view.View, android.view.ViewGroup))", returning = "view")
     public void afterGetView(View view, JoinPoint thisJoinPoint) {
    	 
    	Object[] args = thisJoinPoint.getArgs();
    	int position = (Integer)args[0];
     	
    	TTRecorder.addFragmentView(view, position);
    	
     }
    
    @Pointcut("((execution(* android.app.Fragment.onDestroyView()) || execution(* android.support.v4.app.Fragment.onDestroyView())) && "+    			
               "!within(com.dalnonex.android.touchtest.aspects.FragmentRecorderRecipe)"+
              ")")
    void Fragment_onDestroyView() {}
	
    /**
     * Runs before the fragment's own onDestroyView body, for both android.app and support-library
     * fragments.
     */
    @Before("Fragment_onDestroyView()")
    public void beforeOnDestroyView() {
    	TTRecorder.onDestroyClean();
    }
    
}
