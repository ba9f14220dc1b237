package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.dalnonex.android.utils.TTDialogHelper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

public abstract class TTAbstractScreenShot {

    private final static int c_maxRetry = 20;
    private final static int c_sleepRetry = 100; // 100 ms

    private static int s_statusBarHeight = 0;

    static View getCurrentActivityRootView() {
        // Resolve the subclass implementation by reflection
        try {
            Class<? extends TTAbstractScreenShot> screenshotClass;
            @SuppressWarnings("unchecked")
            Class<? extends TTAbstractScreenShot> temp = (Class<? extends TTAbstractScreenShot>) Class.forName("com.dalnonex.android.touchtest.TTScreenShot");
            screenshotClass = temp;
            Method getCurrentActivityRootViewMethod = screenshotClass.getDeclaredMethod("getCurrentActivityRootView");
            return (View) getCurrentActivityRootViewMethod.invoke(null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new RuntimeException("getCurrentActivityRootView() method must be implemented!");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String screenshot() throws Exception {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        final TTUnexpectedExceptionHolder unexpected = new TTUnexpectedExceptionHolder();

        View v = getCurrentActivityRootView();
        int iRetryCount = 0;
        do {
            v = getCurrentActivityRootView();

            // Simple test if root view is ready
            // others solution are expensive:
            // - taking the screenshot of the view to a bitmap is very fast, but does not give
            // a good clue if the view is finished drawing its children
            // - (v.getDrawable() != null) does not work with TextView / Button / etc
            // - using a layout listener and only take the screenshot of the view if that
            // listener is unregistered means we would use some kind of synchronization wait
            // that how ever would affect the view to take screenshot if its layout was done
            // but its children in progress (like a edittext with a on text change listener)
            // So this hack is actually a pretty good solution.
            if ((v == null) || (toBitmap(v) == null)) {
                if (iRetryCount >= c_maxRetry) {
                    break;
                }

                iRetryCount++;

                // If no sleep then the root view will just be null again !
                try {
                    TTLog.log("Retry (#" + iRetryCount + ") taking screenshot, root view is " + ((v == null) ? "null" : "not ready") + "...");
                    Thread.sleep(c_sleepRetry);
                } catch (InterruptedException ex) {
                }
            } else {
                break;
            }
        } while (true);

        final View view = v;

        TouchTestHelper.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Bitmap screenBitmap = null;
                ArrayList<View> drawingCacheToDestroy = new ArrayList<View>();
                Stack<TTBitmapDataHolder> popoverBitmap = new Stack<TTBitmapDataHolder>();
                try {
                    screenBitmap = toBitmapAccordingScreen(view, true);
                    drawingCacheToDestroy.add(view);

                    getTopDialog(drawingCacheToDestroy, popoverBitmap);

                    // Resolve the subclass implementation by reflection
                    Class<? extends TTAbstractScreenShot> screenshotClass;
                    @SuppressWarnings("unchecked")
                    Class<? extends TTAbstractScreenShot> temp = (Class<? extends TTAbstractScreenShot>) Class.forName("com.dalnonex.android.touchtest.TTScreenShot");
                    screenshotClass = temp;
                    try {
                        Method getSpinnerPopupMethod = screenshotClass.getDeclaredMethod("getSpinnerPopup", drawingCacheToDestroy.getClass(), popoverBitmap.getClass());
                        getSpinnerPopupMethod.invoke(null, drawingCacheToDestroy, popoverBitmap);
                    } catch (NoSuchMethodException e) {
                        // Not an error, just do nothing
                    }

                    // Combine them
                    if (popoverBitmap.size() > 0) {
                        Canvas comboImage = new Canvas(screenBitmap);
                        for (TTBitmapDataHolder data : popoverBitmap) {
                            placeDialogOnApplication(comboImage, data);
                        }
                        comboImage.save();
                    }

                    screenBitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
                } catch (Exception e) {
                    unexpected.exception = e;
                } finally {
                    for (View v : drawingCacheToDestroy) {
                        v.destroyDrawingCache();
                    }
                    for (TTBitmapDataHolder data : popoverBitmap) {
                        data.m_bitmap.recycle();
                    }

                    if (screenBitmap != null) {
                        screenBitmap.recycle();
                    }
                }
            }
        });

        if (unexpected.exception != null) {
            throw unexpected.exception;
        }

        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
    }

    private static class TTUnexpectedExceptionHolder {
        private Exception exception;
    }

    static Bitmap toBitmapAccordingScreen(View view, boolean adjustWithStatusBar) {
        Bitmap bitmap = null;
        try {
            bitmap = toBitmap(view);
            if (adjustWithStatusBar) {

                Activity activity;
                for (activity = TouchTestCache.getInstance().getActivity(); activity.getParent() != null; activity = activity.getParent());

                // Get status bar height
                // Aka drop that status bar
                Rect frame = new Rect();
                view.getWindowVisibleDisplayFrame(frame);
                s_statusBarHeight = frame.top;

                // And crop the desired bitmap part
                int width = activity.getWindowManager().getDefaultDisplay().getWidth();
                int height = activity.getWindowManager().getDefaultDisplay().getHeight();
                if (height > bitmap.getHeight()) {
                    height = bitmap.getHeight();
                }
                return Bitmap.createBitmap(bitmap, 0, s_statusBarHeight, width, height - s_statusBarHeight);
            }
            return bitmap;
        } finally {
            if (adjustWithStatusBar && (bitmap != null)) {
                bitmap.recycle();
            }
        }
    }

    protected static Bitmap toBitmap(final View view) {
        // if we are running on UIThread, draw the view in this Thread
        // otherwise, put it in a queue and wait for it to be drawn synchronously
        if (Looper.myLooper() == Looper.getMainLooper()) {
            view.setDrawingCacheEnabled(true);
            view.layout(0, 0, view.getWidth(), view.getHeight());
            view.buildDrawingCache(true);
            Bitmap b = view.getDrawingCache();
            return b;
        } else {
            final Set<Bitmap> resultSet = new HashSet<Bitmap>();
            try {
                TouchTestHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap b = toBitmap(view);
                        if (b != null) {
                            resultSet.add(b);
                        }
                    }
                });
                if (resultSet.size() == 1) {
                    return resultSet.iterator().next();
                } else {
                    return null;
                }
            } catch (Exception e) {
                TTLog.log("Cannot get view's bitmap", e);
                return null;
            }
        }
    }

    static void getTopDialog(ArrayList<View> drawingCacheToDestroy, Stack<TTBitmapDataHolder> popoverBitmap) {
        synchronized (TTDialogHelper.s_alertElementLock) {
            if (TTDialogHelper.s_alertElements.size() > 0) {
                Dialog dialog = TTDialogHelper.s_alertElements.get(TTDialogHelper.s_alertElements.size() - 1).get();
                if ((dialog != null) && dialog.isShowing()) {
                    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

                    // Copy the dialog window (getDecorView(), is the Window View object content) as a bitmap
                    View dialogView = dialog.getWindow().getDecorView();
                    int[] location = new int[2];
                    dialogView.getLocationOnScreen(location);
                    location[1] -= s_statusBarHeight;
                    popoverBitmap.push(new TTBitmapDataHolder(toBitmapAccordingScreen(dialogView, false), location, lp));
                    drawingCacheToDestroy.add(dialogView);
                }
            }
        }
    }

    public static void getSpinnerPopup(ArrayList<View> drawingCacheToDestroy, Stack<TTBitmapDataHolder> popoverBitmap) {
        // Hidden by the subclass, which adds spinner dialogs
    }

    static void placeDialogOnApplication(Canvas comboImage, TTBitmapDataHolder data) {
        // Get the placement into account
        if (null != data.m_lp) {

            // Update top/left position if the gravity is set to center
            if (data.m_lp.gravity == Gravity.CENTER) {
                data.m_location[0] = (comboImage.getWidth() - data.m_bitmap.getWidth()) / 2;
                data.m_location[1] = (comboImage.getHeight() - data.m_bitmap.getHeight()) / 2;
            }

            if ((data.m_lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                float alpha = data.m_lp.dimAmount * 255.0f;

                Paint dimPaint = new Paint();
                dimPaint.setDither(true);
                dimPaint.setAntiAlias(true);
                dimPaint.setStyle(Paint.Style.FILL);
                dimPaint.setARGB((int) alpha, 0, 0, 0);

                Path dimPath = new Path();
                dimPath.setFillType(Path.FillType.WINDING);
                dimPath.moveTo(0, 0);
                dimPath.lineTo(0, comboImage.getHeight());
                dimPath.lineTo(comboImage.getWidth(), comboImage.getHeight());
                dimPath.lineTo(comboImage.getWidth(), 0);
                dimPath.close();
                
                comboImage.drawPath(dimPath, dimPaint);
            } 
        }

        comboImage.drawBitmap(data.m_bitmap, data.m_location[0], data.m_location[1], null);
    }

    static class TTBitmapDataHolder {
        Bitmap m_bitmap;
        int[] m_location;
        WindowManager.LayoutParams m_lp;

        public TTBitmapDataHolder(Bitmap bitmap, int[] location, WindowManager.LayoutParams lp) {
            super();
            m_bitmap = bitmap;
            m_location = location;
            m_lp = lp;
        }

    }

}
