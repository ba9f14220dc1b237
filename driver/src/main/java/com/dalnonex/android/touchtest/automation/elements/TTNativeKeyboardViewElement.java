/*
 * Wraps a KeyboardView so automation can deliver a key release to it by calling the view's action
 * listener on the UI thread. No press event is sent.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.inputmethodservice.KeyboardView;

import java.lang.reflect.Method;

public class TTNativeKeyboardViewElement extends TTNativeElement {

    protected TTNativeKeyboardViewElement(KeyboardView view, boolean isMainWindowChild) {
        super(view, isMainWindowChild);
    }

    public void keyPressOnRelease(String keycode) throws Exception {
        KeyboardView keyboardView = (KeyboardView) getView();

        // getOnKeyboardActionListener is protected in KeyboardView, so it is looked up and made
        // accessible by reflection.
        Method getOnKeyboardActionListenerMethod = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        getOnKeyboardActionListenerMethod.setAccessible(true);

        final KeyboardView.OnKeyboardActionListener keyboardViewOnKeyboardActionListener = (KeyboardView.OnKeyboardActionListener) getOnKeyboardActionListenerMethod.invoke(keyboardView);
        // The key code is parsed as a decimal integer after trimming whitespace. Non-numeric text
        // throws NumberFormatException before anything is posted.
        final int primaryCode = Integer.valueOf(keycode.trim());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                keyboardViewOnKeyboardActionListener.onRelease(primaryCode);
            }
        });
    }
}
