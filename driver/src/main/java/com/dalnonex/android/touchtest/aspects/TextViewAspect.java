/*
 * Wraps each OnEditorActionListener set from code outside the recording packages in a
 * TTOnEditorActionListener that also holds the view receiving it.
 */
package com.dalnonex.android.touchtest.aspects;

import android.view.View;
import android.widget.TextView;

import com.dalnonex.android.touchtest.recording.listener.text.TTOnEditorActionListener;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
@SuppressWarnings("UnusedDeclaration")
public class TextViewAspect {
	   
    @Around("(call(void *.setOnEditorActionListener(android.widget.TextView.OnEditorActionListener)) && "+
    			"(args(listener) && "+
    			 "!within(com.dalnonex.android.touchtest.recording..*)" +
    			"))"
    		)
    public void aroundSetOnEditorActionListener(TextView.OnEditorActionListener listener, ProceedingJoinPoint thisJoinPoint) throws Throwable {
    	// Proceeds with the wrapper in place of the app's listener, so the original setter still
    	// runs but stores the wrapper.
    	thisJoinPoint.proceed(new Object[]{new TTOnEditorActionListener(listener, (View)thisJoinPoint.getTarget())});
    }   
}
