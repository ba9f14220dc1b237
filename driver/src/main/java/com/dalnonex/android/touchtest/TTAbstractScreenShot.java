/*
 * Captures the app's current screen, a single view, or a region of either, and returns it as a
 * Base64 string of a quality-60 JPEG. Drawing always happens on the main thread: each entry point
 * runs its work directly when already there, or passes a Runnable to TouchTestHelper.runOnUiThread
 * and reads a TTResultHolder once that call returns. Full-screen capture finds the root view by
 * reflection, crops off the status bar, then paints the topmost alert dialog and spinner popup
 * over it, dimming the background as their windows request. statusBarHeight is shared static
 * state: a cropped capture sets it, and region capture and dialog placement read it.
 * enableScreenCaptureFlag and resetEnabledScreenCaptureFlag bracket each capture.
 */
package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;
import com.dalnonex.android.utils.TTDialogHelper;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class TTAbstractScreenShot {
    /**
     * Fields are volatile so values written by a Runnable on the UI or GL thread are visible to
     * the thread that reads them afterwards.
     */
    public static class TTResultHolder {
        public volatile String string;
        public volatile PointF point;
        public volatile float floatValue;
        public volatile Bitmap image;
        public volatile Exception exception;
    }

    private static final int RETRY_DELAY_MS = 100;
    private static final int MAX_RETRY_COUNT = 20;
    /**
     * Set to the top of the visible display frame by captureViewBitmap when cropping; it stays 0
     * until the first cropped capture.
     */
    static int statusBarHeight = 0;

    /**
     * Calls the static no-argument getCurrentActivityRootView of TTScreenShot by reflection. A
     * missing method becomes a RuntimeException, while any other failure, such as a missing class
     * or an error inside the call, is logged and yields null.
     */
    static View findRootView() {
        try {
            return (View)Class
                    .forName("com.dalnonex.android.touchtest.TTScreenShot")
                    .getDeclaredMethod("getCurrentActivityRootView").invoke(null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new RuntimeException(
                    "getCurrentActivityRootView() method must be implemented!");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The page-side locator must return JSON with x, y, w and h in page units. These are
     * multiplied by the view scale and shifted by the scroll offset to get view pixels: x=100,
     * scale 2, scrollX 50 gives left 150. Returns null when there is no result or any step fails.
     */
    public static String screenshotWebView(final WebView view,
                                           final String locator) {
        final TTResultHolder holder = new TTResultHolder();
        Runnable r = new Runnable() {

            public void run() {
                holder.string = TTAUTJavaScriptEvaluator.getInstance().execute(view, "javascript:window.TouchTestLocator.inspectWithLocator(\"" + locator + "\");");
                TTLog.log("holder.string=" + holder.string);
                if (holder.string != null) {
                    float scale = view.getScale();
                    try {
                        JSONObject jso = new JSONObject(new JSONTokener(holder.string));
                        float left = (float)(jso.getDouble("x") * scale) - view.getScrollX();
                        float top = (float)(jso.getDouble("y") * scale) - view.getScrollY();
                        float h = (float)(jso.getDouble("h") * scale);
                        float w = (float)(jso.getDouble("w") * scale);
                        // The float bounds are truncated to int before cropping.
                        holder.string = screenshotWebView(view, (int)left, (int)top, (int)w, (int)h);
                    } catch (Exception e) {
                        TTLog.log("Caught Exception: ", e);
                        holder.string = null;
                    }
                }else{
                    TTLog.log("No result from TouchTestLocator");
                }
            }
        };

        // Exceptions inside the Runnable are caught there and leave a null string, so
        // holder.exception can only come from handing the Runnable to the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            try {
                TouchTestHelper.runOnUiThread(r);
            } catch (Exception e) {
                holder.exception = e;
            }
        }

        if (holder.exception != null) {
            TTLog.log("Caught Exception: ", holder.exception);
        }

        return holder.string;
    }

    /**
     * The region is in the WebView's own coordinates, so unlike the screen-region capture no
     * status bar offset is applied.
     */
    public static String screenshotWebView(WebView view, int x, int y, int w, int h) throws Exception {
        enableScreenCaptureFlag();

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Bitmap srcBitmap = getBitmapFromView(view);
        Bitmap bitmap = cropBitmap(srcBitmap, x, y, w, h);
        // The flag only needs to cover drawing and cropping, so it is reset before compression and
        // encoding.
        resetEnabledScreenCaptureFlag();
        bitmap.compress(CompressFormat.JPEG, 60, outputStream);
        bitmap.recycle();
        srcBitmap.recycle();

        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);        
    }

    /**
     * Coordinates are in screen space, but the root bitmap has the status bar cropped off, so y is
     * moved up by statusBarHeight. For example, y=300 with a 75-pixel status bar reads from row
     * 225. statusBarHeight is refreshed by the capture on the next line before the crop uses it.
     */
    public static String screenshot(int x, int y, int w, int h) throws Exception {
        enableScreenCaptureFlag(); 
        
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Bitmap srcBitmap = captureRootViewBitmap();
        Bitmap bitmap = cropBitmap(srcBitmap, x, y - statusBarHeight, w, h);
        resetEnabledScreenCaptureFlag();
        bitmap.compress(CompressFormat.JPEG, 60, outputStream);
        srcBitmap.recycle();
        bitmap.recycle();

        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Tries the TextureView bitmap first, then the GL surface, and falls back to drawing the view.
     * A failure on the UI thread is rethrown on the caller's thread, and in that case
     * resetEnabledScreenCaptureFlag is not reached.
     */
    public static String screenshot(View view) throws Exception {
        enableScreenCaptureFlag();
        
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        final View view_final = view;
        final TTResultHolder holder = new TTResultHolder();
        
        Runnable r = new Runnable() {
            public void run() {
                Bitmap bitmap = null;
                try {
                    // The type is checked by class name, through TTClassHelper, rather than with
                    // instanceof.
                    if (TTClassHelper.isInstance(view_final, "android.view.TextureView")) {
                        bitmap = captureTextureView(view_final);
                    }
                    // GLSurfaceView content is rendered to a separate surface and does not appear
                    // through view.draw, so it is read on the GL thread instead.
                    if (view_final instanceof GLSurfaceView) {
                        bitmap = captureGlSurfaceView((GLSurfaceView)view_final);
                    }
                    if (bitmap == null) {
                        bitmap = getBitmapFromView(view_final);
                    }
                    if (bitmap != null) {
                        bitmap.compress(CompressFormat.JPEG, 60, outputStream);
                    }
                } catch (Exception ex) {
                    holder.exception = ex;
                } finally {
                    // The JPEG bytes are already in outputStream by this point, so the bitmap and
                    // the view's drawing cache can be released.
                    if (bitmap != null) {
                        view_final.destroyDrawingCache();
                        bitmap.recycle();
                    }
                }
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            TouchTestHelper.runOnUiThread(r);
        }
        
        if (holder.exception != null) {
            throw holder.exception;
        }
        resetEnabledScreenCaptureFlag();
        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Returns null when TextureView.getBitmap cannot be found, which makes the caller fall back to
     * drawing the view.
     */
    private static Bitmap captureTextureView(View view)
            throws IllegalAccessException, InvocationTargetException {
        Method method = TTClassHelper.getDeclaredMethodOrNull(
                                                              "android.view.TextureView",
                                                              "getBitmap", new Class[] {});
        if (method != null) {
            TTLog.debug("Capturing TextureView content");
            return (Bitmap)method.invoke(view, new Object[] {});
        }
        return null;
    }

    /**
     * Queues the read on the GL thread and blocks the calling thread, which is the UI thread when
     * reached from screenshot(View), until it has run. API level 9 and above use
     * captureGingerbread, and older levels use captureFroyo.
     */
    private static Bitmap captureGlSurfaceView(final GLSurfaceView view)
            throws InterruptedException {

        final TTResultHolder holder = new TTResultHolder();

        TTLog.debug("Capturing GLSurfaceView content");

        final CountDownLatch latch = new CountDownLatch(1);

        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    holder.image = TTGLSurfaceViewUtils.captureGingerbread(view);
                } else {
                    holder.image = TTGLSurfaceViewUtils.captureFroyo();
                }
                latch.countDown();
            }
        });
        // Waits with no timeout; countDown happens after the image is stored, so the read below
        // sees it.
        latch.await();
        return holder.image;
    }

    /**
     * This method is called before taking a screenshot.
     * @throws Exception
     */
    public static void enableScreenCaptureFlag() throws Exception {
        ;
    }
    
    /**
     * This method is called after taking a screenshot.
     * @throws Exception
     */
    public static void resetEnabledScreenCaptureFlag() throws Exception {
        ;
    }

    /**
     * Full-screen capture including dialog and popup overlays, with no further cropping.
     */
    public static String screenshot() throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        enableScreenCaptureFlag();
        Bitmap bitmap = captureRootViewBitmap();
        resetEnabledScreenCaptureFlag();
        bitmap.compress(CompressFormat.JPEG, 60, outputStream);
        bitmap.recycle();

        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
    }

    private static Bitmap captureRootViewBitmap() throws Exception {
        final TTResultHolder holder = new TTResultHolder();
        findRootView();
        int count = 0;
        View rootView;
        // Retry until the root view exists and can be drawn
        while (((rootView = findRootView()) == null || getBitmapFromView(rootView) == null)
                && count < MAX_RETRY_COUNT) {
            // At most 20 retries 100 ms apart, about two seconds in all. If every retry fails,
            // rootView may still be null and the failure surfaces from the Runnable as
            // holder.exception.
            count++;
            try {
                TTLog.log("Retry (#"
                        + count
                        + ") taking screenshot, root view is "
                        + ((rootView == null) ? "null" : "not ready") + "...");
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException ex) {
            }
        }
        final View decorView = rootView;

        Runnable r = new Runnable() {
            public void run() {
                // The dialogs and popovers are drawn over the screen, the later ones on top.
                ArrayList<View> drawingCacheToDestroy = new ArrayList<View>();
                // Stack iterates from the bottom up, so overlays are painted in push order: the
                // alert dialog first, then the spinner popup above it.
                Stack<TTBitmapDataHolder> popoverBitmap = new Stack<TTBitmapDataHolder>();
                try {
                    // Cropping the status bar sets statusBarHeight, which the dialog location
                    // below is shifted by.
                    holder.image = captureViewBitmap(decorView, true);
                    drawingCacheToDestroy.add(decorView);
                    collectAlertDialogs(drawingCacheToDestroy, popoverBitmap);
                    // TTScreenShot adds the most recent spinner's popup.
                    TTScreenShot.getSpinnerPopup(drawingCacheToDestroy, popoverBitmap);
                    // Overlays are painted straight into the cropped root bitmap, which becomes
                    // the returned image.
                    Canvas canvas = new Canvas(holder.image);
                    for (TTBitmapDataHolder popover : popoverBitmap) {
                        if (popover.bitmap != null) {
                            drawDimmedBitmap(canvas, popover);
                        }
                    }
                } catch (Exception e) {
                    holder.exception = e;
                } finally {
                    // Runs even after a failure, releasing drawing caches and overlay bitmaps;
                    // holder.image is not recycled because it is the result.
                    for (View view : drawingCacheToDestroy) {
                        view.destroyDrawingCache();
                    }
                    for (TTBitmapDataHolder popover : popoverBitmap) {
                        if (popover.bitmap != null) {
                            popover.bitmap.recycle();
                        }
                    }
                }
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            TouchTestHelper.runOnUiThread(r);
        }
        if (holder.exception != null) {
            throw holder.exception;
        }

        return holder.image;
    }

    /**
     * With crop, the drawn bitmap is clipped to the display size minus the top statusBarHeight
     * rows, and the uncropped source is recycled in the finally block. For example, a 1080x1920
     * display with the frame top at 63 becomes the region (0, 63, 1080, 1857). Without crop, the
     * drawn bitmap is returned unchanged.
     */
    static Bitmap captureViewBitmap(View view, boolean crop) {
        Bitmap sourceBitmap = null;
        try {
            sourceBitmap = getBitmapFromView(view);

            if (crop) {
                // Display size is taken from the outermost parent activity's window manager.
                Activity activity = TouchTestCache.getInstance().getActivity();

                while (activity.getParent() != null) {
                    activity = activity.getParent();
                }

                Rect rect = new Rect();
                view.getWindowVisibleDisplayFrame(rect);
                statusBarHeight = rect.top;
                int w = activity.getWindowManager().getDefaultDisplay().getWidth();
                int h = activity.getWindowManager().getDefaultDisplay().getHeight();

                // Clamping keeps the crop inside the drawn bitmap when the view is smaller than
                // the display.
                if (w > sourceBitmap.getWidth()) {
                    w = sourceBitmap.getWidth();
                }
                if (h > sourceBitmap.getHeight()) {
                    h = sourceBitmap.getHeight();
                }

                return cropBitmap(sourceBitmap, 0, statusBarHeight, w, h
                                  - statusBarHeight);
            }
        } finally {
            if (crop && sourceBitmap != null) {
                sourceBitmap.recycle();
            }
        }
        return sourceBitmap;
    }

    /**
     * On the main thread, draws the view into a new ARGB_8888 bitmap of the view's size and
     * returns null when bitmap creation throws IllegalArgumentException, as it does for a zero
     * width or height. Off the main thread, it calls itself through runOnUiThread and wraps any
     * failure other than TouchTestDriverCommonException in that exception.
     */
    public static Bitmap getBitmapFromView(final View view) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                Bitmap bitmap = createEmptyBitmap(view.getWidth(),
                                                  view.getHeight(),
                                                  Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                view.draw(canvas);
                return bitmap;
            } catch (IllegalArgumentException e) {
                TTLog.log("Cannot get view's bitmap", e);
            }
            return null;
        } else {
            // The anonymous Runnable cannot assign a local variable, so the result is passed back
            // through this set, and an empty set means null.
            final Set<Bitmap> resultSet = new HashSet<Bitmap>();
            try {
                TouchTestHelper.runOnUiThread(new Runnable() {
                    public void run() {
                        Bitmap bitmap = getBitmapFromView(view);
                        if (bitmap != null) {
                            resultSet.add(bitmap);
                        }
                    }
                });

                if (resultSet.size() != 1) {
                    return null;
                }
                return resultSet.iterator().next();
            } catch (TouchTestDriverCommonException e) {
                throw e;
            } catch (Exception e) {
                TTLog.log("Cannot get view's bitmap", e);
                throw new TouchTestDriverCommonException(
                                                         "TouchTestDriverException.CannotCaptureScreenshot",
                                                         e.toString());
            }
        }
    }

    /**
     * Runs a garbage collection before allocating and turns OutOfMemoryError into a
     * TouchTestDriverCommonException with a message key. A null result is logged and returned as
     * is.
     */
    private static Bitmap cropBitmap(Bitmap sourceBitmap, int x, int y, int w,
                                     int h) {
        logMemoryUsage("before");

        try {
            Bitmap bitmap;
            System.gc();
            try {
                bitmap = Bitmap.createBitmap(sourceBitmap, x, y, w, h);
                if (bitmap == null) {
                    TTLog.log("Unable to take screenshot, cannot create a bitmap");
                }
            } catch (OutOfMemoryError e) {
                TTLog.log("Unable to take screenshot, lacking of memory");
                throw new TouchTestDriverCommonException(
                                                         "TouchTestDriverException.NotEnoughMemoryAvailableForScreenshot");
            }
            return bitmap;
        } finally {
            logMemoryUsage("after");
        }
    }

    /**
     * Figures are in KB, and used is total minus free: a 65536 KB heap with 16384 KB free logs
     * 49152 KB used.
     */
    private static void logMemoryUsage(String text) {
        long freeMem = Runtime.getRuntime().freeMemory() / 1024;
        long totalMem = Runtime.getRuntime().totalMemory() / 1024;
        long maxMem = Runtime.getRuntime().maxMemory() / 1024;
        TTLog.log(text + " used: " + (totalMem - freeMem) + "KB free: "
                  + freeMem + "KB, total: " + totalMem + "KB, max: " + maxMem
                  + "KB");
    }

    /**
     * Same allocation pattern as cropBitmap: collect garbage, allocate, and report out-of-memory
     * as a TouchTestDriverCommonException.
     */
    private static Bitmap createEmptyBitmap(int width, int height,
                                            Bitmap.Config config) {
        logMemoryUsage("before");

        try {
            Bitmap bitmap;
            System.gc();
            try {
                bitmap = Bitmap.createBitmap(width, height, config);

                if (bitmap == null) {
                    TTLog.log("Unable to take screenshot, cannot create a bitmap");
                }
            } catch (OutOfMemoryError e) {
                TTLog.log("Unable to take screenshot, lacking of memory");
                throw new TouchTestDriverCommonException(
                                                         "TouchTestDriverException.NotEnoughMemoryAvailableForScreenshot");
            }
            return bitmap;
        } finally {
            logMemoryUsage("after");
        }
    }

    /**
     * Only the most recently added dialog in s_alertElements is considered, read under its lock. A
     * cleared weak reference or a hidden dialog adds nothing.
     */
    static void collectAlertDialogs(ArrayList<View> containers, Stack<TTBitmapDataHolder> popoverBitmap) {
        synchronized (TTDialogHelper.s_alertElementLock) {
            if (TTDialogHelper.s_alertElements.size() > 0) {
                WeakReference<Dialog> weakRef = TTDialogHelper.s_alertElements.get(TTDialogHelper.s_alertElements.size() - 1);
                Dialog top = weakRef.get();

                if (top != null && top.isShowing()) {
                    LayoutParams lparams = top.getWindow().getAttributes();
                    View alert = top.getWindow().getDecorView();

                    int[] location = new int[2];
                    alert.getLocationOnScreen(location);
                    // Screen coordinates are moved into the cropped root bitmap's space: a dialog
                    // at y=500 with statusBarHeight 63 is drawn at row 437.
                    location[1] -= statusBarHeight;

                    popoverBitmap.push(new TTBitmapDataHolder(captureViewBitmap(alert, false), location, lparams));
                    // The decor view is added so its drawing cache is destroyed in
                    // captureRootViewBitmap's finally block.
                    containers.add(alert);
                }
            }
        }
    }

    final private static int constantValue = 0x1810100;

    /**
     * One overlay to paint over the root bitmap, with its position in cropped coordinates and the
     * window attributes used for centering and dimming.
     */
    static class TTBitmapDataHolder {
        Bitmap bitmap;
        WindowManager.LayoutParams layoutParams;
        int[] location;

        public TTBitmapDataHolder(Bitmap bitmap, int[] location, LayoutParams params) {
            this.bitmap = bitmap;
            this.location = location;
            this.layoutParams = params;
        }
    }

    /**
     * Only gravity exactly equal to CENTER recenters the overlay, and the new position is written
     * back into the holder. For example, an 800x600 dialog on a 1080x1857 canvas lands at (140,
     * 628).
     */
    static void drawDimmedBitmap(Canvas canvas, TTBitmapDataHolder bitmapHolder) {
        Bitmap bitmap = bitmapHolder.bitmap;
        LayoutParams params = bitmapHolder.layoutParams;
        if (params != null) {
            if (params.gravity == Gravity.CENTER) {
                bitmapHolder.location[0] = (canvas.getWidth() - bitmap.getWidth()) / 2;
                bitmapHolder.location[1] = (canvas.getHeight() - bitmap.getHeight()) / 2;
            }

            // With FLAG_DIM_BEHIND, the whole canvas is filled with black at dimAmount times 255
            // before the overlay is drawn. A dimAmount of 0.6 gives alpha 153, so the background
            // darkens while the dialog itself stays undimmed.
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                float nativeAlpha = params.dimAmount * 0xFF;

                // Color
                Paint paint = new Paint();
                paint.setDither(true);
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setARGB((int)nativeAlpha, 0, 0, 0);

                // Drawing
                Path r = new Path();
                // A closed rectangle with corners at the canvas corners, so the fill covers every
                // pixel.
                r.setFillType(Path.FillType.WINDING);
                r.moveTo(0, 0);
                r.lineTo(0, canvas.getHeight());
                r.lineTo(canvas.getWidth(), canvas.getHeight());
                r.lineTo(canvas.getWidth(), 0);
                r.close();
                canvas.drawPath(r, paint);
            }
        }
        // A null Paint draws the overlay at full opacity on top of any dimming.
        canvas.drawBitmap(bitmap, bitmapHolder.location[0], bitmapHolder.location[1], null);
    }

}
