/*
 * A Runnable, posted to the UI thread by the typing fallback, that sets an EditText to a given
 * text and leaves the field untouched when it already shows exactly that text.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.widget.EditText;

public class TTEditTextWriter implements Runnable {

    private EditText editText;
    private String text;

    public TTEditTextWriter(EditText editText, String textToBeWritten) {
        this.editText = editText;
        this.text = textToBeWritten;
    }

    @Override
    public void run() {
        if (!editText.getText().toString().equals(text)) {
            editText.setText(text);
        }
    }
}
