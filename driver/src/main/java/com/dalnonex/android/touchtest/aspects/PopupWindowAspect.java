/*
 * Adjusts popup windows during a started test session. Every PopupWindow constructed outside the
 * recording and locator packages gets a background drawable. After a showAtLocation call in the UI
 * package named in the pointcut, a target that is a PopupWindow is handled in one of two ways.
 * While recording, its content view gets recording listeners with an attach listener; otherwise
 * the window is handed to the activity manager for processing.
 */
package com.dalnonex.android.touchtest.aspects;

import android.graphics.drawable.BitmapDrawable;
import android.widget.PopupWindow;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.TTRecorderKonyPopupAttachListener;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class PopupWindowAspect {

    @Pointcut("call(android.widget.PopupWindow.new(..))")
    void popupWindowConstructor() {
    }

	@AfterReturning(value="popupWindowConstructor() && !within((com.dalnonex.android.touchtest.recording..* || com.dalnonex.android.touchtest.touchlocator..*))", returning = "popupWindow")
	public void afterPopupWindowConstructor(PopupWindow popupWindow) {
        if (TouchTestDriver.getInstance().isSessionStarted()) {
            // The drawable is created without a bitmap, so it draws nothing; the call only gives
            // the window a non-null background.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        }
	}

    /**
     * Matching both execution and call covers the method whether the woven code is the method body
     * or its caller.
     */
    @Pointcut("(execution(* com.konylabs.api.ui..showAtLocation(..)) || call(* com.konylabs.api.ui..showAtLocation(..)))")
    void Kony_showAtLocation() {
    }

    @After("Kony_showAtLocation()")
    public void afterKonyShowAtLocation(JoinPoint joinPoint) {
        if (TouchTestDriver.getInstance().isSessionStarted()) {
            // The target check skips showAtLocation methods on objects that are not PopupWindows.
            if (joinPoint.getTarget() instanceof PopupWindow) {
                PopupWindow popupWindow = (PopupWindow) joinPoint.getTarget();

                if (TTRecorder.isRecording()) {
                    TTRecorder.getInstance().injectAppropriateListenersWithTTAttachListener(popupWindow.getContentView(), new TTRecorderKonyPopupAttachListener());
                }
                else {
                    TTActivityManager.getInstance().setUpPopupWindowForProcessing(popupWindow);
                }
            }
        }
    }
}
