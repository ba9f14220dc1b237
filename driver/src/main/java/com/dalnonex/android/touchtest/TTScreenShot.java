/*
 * Supplies the app-specific hooks that TTAbstractScreenShot finds by reflection under this class
 * name: the root view to capture and any open spinner popup to draw over it. The base screenshot
 * code calls getCurrentActivityRootView before capturing, then getSpinnerPopup on the UI thread,
 * and merges the pushed popup bitmaps into the final image.
 */
package com.dalnonex.android.touchtest;

import android.graphics.Bitmap;
import android.view.View;
import android.view.WindowManager;

import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.automation.TTSpinner;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;

import java.util.ArrayList;
import java.util.Stack;

public final class TTScreenShot extends TTAbstractScreenShot {

    /**
     * Found by reflection with ArrayList and Stack parameter types; a pushed popup is drawn later
     * at its stored location, and its view is added to the list whose drawing caches are freed
     * after capture.
     */
    public static void getSpinnerPopup(ArrayList<View> drawingCacheToDestroy, Stack<TTAbstractScreenShot.TTBitmapDataHolder> popoverBitmap) {
        // Process potential Spinner dialog
        if (null != TTAutomation.getMostRecentSpinner()) {
            TTSpinner spinner = new TTSpinner(TTAutomation.getMostRecentSpinner());
            View dialogView = spinner.getDialogView();
            WindowManager.LayoutParams layoutParams = spinner.getDialogLayoutParams();
            if (dialogView != null) {
                int[] location = new int[2];
                dialogView.getLocationInWindow(location);

                // Moves the popup up by the status bar height so it lines up with the screen
                // bitmap, which is cropped below that bar.
                location[1] -= TTAbstractScreenShot.statusBarHeight;
                popoverBitmap.push(new TTAbstractScreenShot.TTBitmapDataHolder(captureViewBitmap(dialogView, false), location, layoutParams));
                drawingCacheToDestroy.add(dialogView);
            }
        }
    }

    static class TTUnexpectedExceptionHolder {
        Exception exception;

        private TTUnexpectedExceptionHolder() {
        }
    }

    /**
     * getSpinnerPopup names the base class holder explicitly, which is the type
     * placeDialogOnApplication reads.
     */
    static class TTBitmapDataHolder {
        Bitmap m_bitmap;
        private int[] m_location;
        private WindowManager.LayoutParams m_lp;

        public TTBitmapDataHolder(Bitmap bitmap, int[] location, WindowManager.LayoutParams lp) {
            super();
            m_bitmap = bitmap;
            m_location = location;
            m_lp = lp;
        }
    }

    /**
     * The first root is the activity's own decor view; its dialogs and popups are drawn over it.
     */
    public static View getCurrentActivityRootView() {
        return ((TTActivityManager.TTRootElement) TTNativeElement.rootElement()).getRoots()[0].getView();
    }
}
