/*
 * Records the keys of custom on-screen keyboards. After any OnKeyboardActionListener.onRelease
 * outside the driver's packages, and only while TTRecorder is recording, the released key code is
 * passed to the recorder with the KeyboardView it came from.
 */
package com.dalnonex.android.touchtest.aspects;

import android.inputmethodservice.KeyboardView;

import com.dalnonex.android.touchtest.recording.TTRecorder;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
@SuppressWarnings("UnusedDeclaration")
public class KeyBoardViewAspect {
	
	@Pointcut("((execution(* android.inputmethodservice.KeyboardView$OnKeyboardActionListener.onRelease(..)) || call(* android.inputmethodservice.KeyboardView$OnKeyboardActionListener.onRelease(..))) && "+
            "(!within(com.dalnonex.android.touchtest.aspects.KeyBoardViewAspect) && "+
            	"!within(com.dalnonex.android.touchtest..*)"+
            "))")
    void KeyBoardView_onRelease() {
		
	}	
	
	@After("KeyBoardView_onRelease()")
    public void afterOnRelease(JoinPoint thisJoinPoint) {		
		if (TTRecorder.isRecording())
		{
			Object[] args = thisJoinPoint.getArgs();
			Object target = thisJoinPoint.getTarget();
			Object caller = thisJoinPoint.getThis();
			// For a call join point the listener is the target and the invoking KeyboardView is
			// this, so both are checked; if neither is a KeyboardView, nothing is recorded.
			KeyboardView keyBoardView = target instanceof KeyboardView ? (KeyboardView) target
					: caller instanceof KeyboardView ? (KeyboardView) caller : null;
			// The first argument is the boxed primary key code, so code 65 becomes the string
			// "65".
			String keyValue = args[0].toString();
			 
			if (keyBoardView != null && keyValue != null && !keyValue.isEmpty())
				TTRecorder.recordCustomKeyboardViewKey(keyBoardView, keyValue);
		}
	 }
	
}
