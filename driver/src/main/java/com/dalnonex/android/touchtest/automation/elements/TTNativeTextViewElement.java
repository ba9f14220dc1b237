/*
 * Exposes a TextView's displayed text as a string and its current text color as a signed decimal
 * ARGB integer, so opaque black reads "-16777216".
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.widget.TextView;

public class TTNativeTextViewElement extends TTNativeElement {
    protected TTNativeTextViewElement(TextView view, boolean isChild) {
        super(view, isChild);
    }

    public String getText() {
        return ((TextView)getView()).getText().toString();
    }

    public String getColor() {
        return Integer.toString(((TextView)getView()).getCurrentTextColor());
    }
}
