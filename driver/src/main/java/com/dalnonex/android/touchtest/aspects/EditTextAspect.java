/*
 * Intercepts EditText calls so the recorder can capture text entry and key input. Each setText or
 * setInputType call is bracketed by the shared helper's beforeSetText and afterSetText, so the
 * helper sees the field's state both before and after the change. Key listeners the app registers
 * are wrapped in TTOnKeyListener before the EditText stores them. A back-key release seen in
 * onKeyPreIme is recorded through TTRecorder, together with its down time passed to the driver.
 * Calls made from touchtest packages and from Fragment.onActivityResult are not matched.
 */
package com.dalnonex.android.touchtest.aspects;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.recording.TTEditTextRecorderHelper;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.listener.view.TTOnKeyListener;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
@SuppressWarnings("UnusedDeclaration")
public class EditTextAspect {

	/**
	 * Before and after advice hand the same EditText to this one helper, so each beforeSetText is
	 * paired with the afterSetText of the same call.
	 */
	private TTEditTextRecorderHelper helper = new TTEditTextRecorderHelper();
	
	/**
	 * Matches any setText overload on an EditText target, leaving out calls from the driver's own
	 * packages and from support Fragment.onActivityResult.
	 */
	@Pointcut("(call(* setText(..)) && " +
    		"(!withincode(* android.support.v4.app.Fragment.onActivityResult(..)) && "+	
    		"(target(android.widget.EditText) && " +   
    		"(!within(com.dalnonex.android.touchtest.aspects.EditTextAspect) && " +
    		" !within(com.dalnonex.android.touchtest..*)"+ 
    		")))"+
    		")")
    void EditText_setText() {
    	
    }
    
    @Before("EditText_setText()")
    public void beforeSetText(JoinPoint thisJoinPoint) {
    	EditText editText = (EditText) thisJoinPoint.getTarget();
    	
    	helper.beforeSetText(editText);
    }
    
    @After("EditText_setText()")
    public void afterSetText(JoinPoint thisJoinPoint) {
    	EditText editText = (EditText) thisJoinPoint.getTarget();
    	
    	helper.afterSetText(editText);
    }
    
    @Pointcut("(call(* setInputType(..)) && " +
    		"(!withincode(* android.support.v4.app.Fragment.onActivityResult(..)) && "+	
    		"(target(android.widget.EditText) && " +   
    		"(!within(com.dalnonex.android.touchtest.aspects.EditTextAspect) && " +
    		" !within(com.dalnonex.android.touchtest..*)"+ 
    		")))" +
    	  ")")
    void EditText_setInputType() {
    	
    }
    
    /**
     * An input type change reuses the setText bracket, so the helper handles it the same way as a
     * text change.
     */
    @Before("EditText_setInputType()")
    public void beforeSetInputType(JoinPoint thisJoinPoint) {
    	EditText editText = (EditText) thisJoinPoint.getTarget();
    	
    	helper.beforeSetText(editText);
    }
    
    @After("EditText_setInputType()")
    public void afterSetInputType(JoinPoint thisJoinPoint) {
    	EditText editText = (EditText) thisJoinPoint.getTarget();
    	
    	helper.afterSetText(editText);
    }
       
    /**
     * Only calls outside this aspect are matched, so the wrapper's own construction and the
     * proceed call are not wrapped again.
     */
    @Around("(call(void android.widget.EditText.setOnKeyListener(android.view.View.OnKeyListener)) && " +
    			"(args(listener) && " +
    			 "!within(com.dalnonex.android.touchtest.aspects.EditTextAspect)))")
    public void aroundSetOnKeyListener(View.OnKeyListener listener, ProceedingJoinPoint thisJoinPoint) throws Throwable {
    	// Proceeds with the wrapper as the sole argument, so the EditText stores the
    	// TTOnKeyListener, which is given the app's listener.
    	thisJoinPoint.proceed(new Object[]{new TTOnKeyListener(listener)});
    }
    
    /**
     * Matching either execution or call lets the advice fire whether the woven code is an EditText
     * subclass overriding the method or code that invokes it.
     */
    @Pointcut("((execution(* android.widget.EditText.onKeyPreIme(..)) || call(* android.widget.EditText.onKeyPreIme(..))) && "+
    			"(args(int, android.view.KeyEvent) && " +    			 
    			 "!within(com.dalnonex.android.touchtest..*)" +
    			")" +
  		     ")")
    void EditText_onKeyPreIme() {
    	
    }
    
    @Before("(EditText_onKeyPreIme() && args(int, android.view.KeyEvent))")
    public void beforeOnKeyPreIme(JoinPoint thisJoinPoint) {
      // The args(int, KeyEvent) binding fixes the argument order as key code first, then event.
      int keyCode = (Integer) thisJoinPoint.getArgs()[0];
      KeyEvent event  = (KeyEvent) thisJoinPoint.getArgs()[1];
      EditText editText = (EditText) thisJoinPoint.getTarget();
      	 
      // Only the back key's release is recorded, so one press gives one entry stamped with that
      // press's down time.
      if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
    	  TouchTestDriver.getInstance().setLastActionDownTime(event.getDownTime());
    	  TTRecorder.recordPreImeKey(editText, KeyEvent.KEYCODE_BACK);
    	 
      }
    }
    
}
