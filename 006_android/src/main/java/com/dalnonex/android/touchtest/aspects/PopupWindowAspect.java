/*
 * While a driver session is running, each PopupWindow the app constructs gets a BitmapDrawable
 * background right after its constructor returns. Constructions inside the recording and
 * touch-locator packages are excluded, so the driver's own popups stay unchanged.
 */
package com.dalnonex.android.touchtest.aspects;

import android.graphics.drawable.BitmapDrawable;
import android.widget.PopupWindow;

import com.dalnonex.android.touchtest.TouchTestDriver;

import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class PopupWindowAspect
{
    @Pointcut("call(android.widget.PopupWindow.new(..))")
    void popupWindowConstructor() {}
    
    /**
     * The returning clause binds the newly constructed PopupWindow as the advice parameter.
     */
    @AfterReturning(pointcut = "(popupWindowConstructor() && !within((com.dalnonex.android.touchtest.recording..* || com.dalnonex.android.touchtest.touchlocator..*)))", returning = "popupWindow")
    public void afterReturningPopupWindowConstructor(PopupWindow popupWindow) {
        if (TouchTestDriver.getInstance().isSessionStarted()) {
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        }
    } 
}
