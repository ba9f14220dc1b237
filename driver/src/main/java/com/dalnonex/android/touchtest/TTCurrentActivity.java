package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;

/**
 * The top current activity as found by TTActivityManager: the activity, the top decor view and,
 * when one is shown, the popup window and its decor view.
 *
 * @see TTActivityManager#getCurrentActivity()
 */
public class TTCurrentActivity {

    private Activity activity;
    private View decorView;
    private PopupWindow popupWindow;
    private View popupWindowDecorView;

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public View getDecorView() {
        return decorView;
    }

    public void setDecorView(View decorView) {
        this.decorView = decorView;
    }

    public void setPopupWindow(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

    public View getPopupWindowDecorView() {
        return popupWindowDecorView;
    }

    public void setPopupWindowDecorView(View popupWindowDecorView) {
        this.popupWindowDecorView = popupWindowDecorView;
    }

    /**
     * The view of the window shown above the activity: a popup window's decor view, or the top decor
     * view when it is not the activity's own (a dialog). Null when the activity is on top.
     */
    public View getPopup() {
        if (popupWindowDecorView != null) {
            return popupWindowDecorView;
        }
        if (decorView != null && activity != null && decorView != activity.getWindow().getDecorView()) {
            return decorView;
        }
        return null;
    }

    public Window getWindow() {
        return activity != null ? activity.getWindow() : null;
    }
}
