/*
 * Scrolls a native Gallery widget to an item index given as text. It posts an animated selection
 * to the UI thread and blocks the caller until that index is selected, keeping the shared
 * completion flag false meanwhile.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.widget.Gallery;

import com.dalnonex.android.touchtest.automation.TTAppActionStatus;

public class TTNativeGalleryElement extends TTNativeElement {

    public TTNativeGalleryElement(Gallery view, boolean mainWindowChild) {
        super(view, mainWindowChild);
    }


    @Override
    public void scroll(final String offset) throws Exception {
        final Gallery gallery = (Gallery) this.getView();

        // A non-numeric offset throws NumberFormatException before anything is posted.
        final int position = Integer.parseInt(offset);

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TTAppActionStatus.setAppActionCompletionStatus(false);

                gallery.setSelection(position, true);
            }
        });

        while (gallery.getSelectedItemPosition() != position) {
            Thread.sleep(100);
        }

        TTAppActionStatus.setAppActionCompletionStatus(true);

    }
}
