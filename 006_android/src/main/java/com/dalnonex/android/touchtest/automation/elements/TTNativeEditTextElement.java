/*
 * Wraps an EditText so automation can read its hint and type into it. Typing focuses and taps the
 * field, clears it on the UI thread, then sends one key press per character and, after each press,
 * checks that the field holds exactly the prefix typed so far. On the first mismatch it stops
 * pressing keys and writes growing prefixes through TTEditTextWriter instead. The steps are spaced
 * by 400 ms sleeps so the UI can catch up.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.widget.EditText;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.automation.TTAutomation;

import java.util.HashMap;

public class TTNativeEditTextElement extends TTNativeTextViewElement {
        private static long keyDelayMillis = 400;

        protected TTNativeEditTextElement(EditText editText, boolean isMainWindowChild) {
                super(editText, isMainWindowChild);
        }

        @Override
        public String getHint() {
                EditText editText = (EditText) getView();

                // getHint returns a CharSequence that is null when no hint is set, so null is
                // passed through rather than calling toString on it.
                if (editText.getHint() == null) {
                        return null;
                }

                return editText.getHint().toString();
        }

        @Override
        public void type(String text) throws Exception {
                focus();

                try {
                        Thread.sleep(keyDelayMillis);
                } catch (InterruptedException e) {
                        TTLog.log("TTToucher.getLocationInWindow: Failed to sleep. Exception thrown: " + e.getMessage());
                }
                tapWithOptions(new HashMap<String, Object>(), false);            

                // Clear edittext.          
                runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                ((EditText)getView()).setText("");
                        }
                });

                try {
                  Thread.sleep(400);
                } catch (InterruptedException e) {
                }

                // The same EditText is used below to compare its whole text with the typed prefix
                // after each key press.
                EditText hasT = (EditText) getView();

                // Put each character by pressing one key at a time
                // and fallback to make the setText, if for any reason
                // it will show a different result
                String t = "";
                boolean fallback = false;

                int i;
                for (i=0; i<text.length(); i++) {
                        TTAutomation.keyPress(text.substring(i, i + 1));
                        t = text.substring(0, i + 1);

                        // For example, when typing "abc", the field must read "ab" after the
                        // second key, or typing switches to the fallback.
                        if (!hasT.getText().toString().equals(t)) {
                                fallback = true;
                                // i is bumped so that the fallback loop, which starts at i-1,
                                // resumes at the prefix that failed. If the mismatch is at i=1, i
                                // becomes 2, and the fallback writes "ab" and then "abc".
                                i++;
                                break;
                        } else {
                                try {
                                   Thread.sleep(400);
                                } catch (InterruptedException e) {
                                }
                        }
                }

                if (fallback) {
                        tapWithOptions(new HashMap<String, Object>());
                        for (i=i-1; i<text.length(); i++) {
                                t = text.substring(0, i + 1);
                                // Each write is a full prefix rather than a single character, so
                                // any stray text the key presses left behind is overwritten.
                                runOnUiThread(new TTEditTextWriter(hasT, t));
                                try {
                                   Thread.sleep(400);
                                } catch (InterruptedException e) {
                                }
                        }
                }

                focus();
        }
}
