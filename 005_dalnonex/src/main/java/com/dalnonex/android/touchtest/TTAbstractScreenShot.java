package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;
import com.dalnonex.android.utils.TTDialogHelper;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Base for the app's com.dalnonex.android.touchtest.TTScreenShot class, which is found by reflection
 * and supplies the root view and, optionally, spinner popups.
 */
@SuppressWarnings("unused")
public abstract class TTAbstractScreenShot {

    /**
     * Holds result of asynchronously executed operation
     */
    public static class TTResultHolder {

        // common stuff
        public volatile String string;
        /**
         * Volatile because the fields are written on the UI thread and read by the calling thread.
         */
        public volatile Bitmap image;
        public volatile Exception exception;

    }

    /**
     * Container of info about bitmap to render over root view
     */
    static class TTBitmapDataHolder {
        /**
         * location is in cropped-screenshot coordinates. drawHolder may overwrite it for centered
         * windows.
         */
        Bitmap bitmap;
        int[] location;
        LayoutParams layoutParams;
        public TTBitmapDataHolder(Bitmap bitmap, int[] location, LayoutParams layoutParams) {
            this.bitmap = bitmap;
            this.location = location;
            this.layoutParams = layoutParams;
        }
    }

    // height of status bar, will be discovered at first screenshot usage
    private static int statusBarHeight = 0;

    // maximum number of retries for screenshot creation
    private static final int MAX_RETRIES = 20;
    // delay between retries of screenshot creation attempts in millis
    private static final int RETRY_DELAY_MS = 100;

    /**
     * Finds and returns root view of current activity.<br/>
     * NOTE: Should implement in <b>getCurrentActivityRootView()</b> static method of TTScreenShot interface in app agent class.
     * @return current activity view
     */
    static View findRootView() {
        // The TTScreenShot class must declare a static no-arg getCurrentActivityRootView. If it is
        // missing, a RuntimeException is thrown. Any other failure, such as a missing class or a
        // failed invocation, is logged and yields null.
        try {
            Class<?> screenShotClass = Class.forName("com.dalnonex.android.touchtest.TTScreenShot");
            Method findRootViewMethod = screenShotClass.getDeclaredMethod("getCurrentActivityRootView");

            return (View) findRootViewMethod.invoke((Object) null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new RuntimeException("getCurrentActivityRootView() method must be implemented!");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     *
     * Takes screen shot of single WebView control on the main screen.
     *
     * @param webView The WebView to take screen shot for
     * @param locator Locator
     * @return Screen capture, encoded into String
     */
    public static String screenshotWebView(final WebView webView, final String locator) {

        final TTResultHolder holder = new TTResultHolder();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // the locator is passed as an escaped JavaScript string literal
                holder.string = TTAUTJavaScriptEvaluator.getInstance().execute(webView, "javascript:window.TouchTestLocator.inspectWithLocator(" + JSONObject.quote(locator) + ");");
                TTLog.log("holder.string=" + holder.string);
                if (holder.string != null) {
                    float scale = webView.getScale();

                    try {
                        List <String>allLocators = new ArrayList<String>();
                        JSONObject json = new JSONObject(new JSONTokener(holder.string));
                        JSONArray jsonArray = json.getJSONArray("locators");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            allLocators.add(((JSONArray)jsonArray.get(i)).getString(0));
                        }
                        // taking into account CSS scale and scroll offset
                        float x = (float) ((json.getDouble("x") * scale)) - webView.getScrollX();
                        float y = (float) ((json.getDouble("y") * scale)) - webView.getScrollY();
                        float height = (float) ((json.getDouble("h") * scale));
                        float width = (float) ((json.getDouble("w") * scale));

                        // Fractions are truncated to whole pixels before cropping.
                        holder.string = screenshotWebView(webView, (int) x, (int) y, (int) width, (int) height);
                    }
                    catch (Exception e) {
                        TTLog.log("Caught Exception: ", e);
                        holder.string = null;
                    }
                } else {
                    TTLog.log("No result from TouchTestLocator");
                }
            }
        };
        // WebView calls have to be made on the main thread, so the work runs inline there and is
        // handed to TouchTestHelper otherwise.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            try {
                TouchTestHelper.runOnUiThread(runnable);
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
     * Takes screen shot of single WebViews control on the main screen.
     *
     * @param webView The WebView to take screen shot for
     * @param x Left hand x bound of screen shot
     * @param y Top y bound of screen shot
     * @param w Width of screen shot
     * @param h Height of screen shot
     * @return Screen capture, encoded into String
     */
    public static String screenshotWebView(final WebView webView, int x, int y, int w, int h) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Actually we need to get whole view bitmap and just return part of it...
        Bitmap richBitmap   = captureViewBitmap(webView);
        // x, y, w, h are relative to the WebView's own bitmap. A rectangle outside it makes
        // Bitmap.createBitmap throw IllegalArgumentException.
        Bitmap bitmap = cropBitmap(richBitmap, x, y, w, h);

        bitmap.compress(CompressFormat.JPEG, 60, baos);

        bitmap.recycle();
        richBitmap.recycle();

        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Takes a screenshot with specified dimensions
     * @param x coordinate
     * @param y coordinate
     * @param w width
     * @param h height
     * @return screenshot encoded as Base64
     * @throws Exception
     */
    public static String screenshot(int x, int y, int w, int h) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // internalScreenshot runs first and sets statusBarHeight, which the next line reads.
        Bitmap richBitmap = internalScreenshot();
        // y is a screen coordinate, but the full image has the status bar cropped off. For
        // example, y=300 with a 75 px bar reads from row 225.
        Bitmap bitmap = cropBitmap(richBitmap, x, y - statusBarHeight, w, h);
        bitmap.compress(CompressFormat.JPEG, 60, baos);
        richBitmap.recycle();
        bitmap.recycle();
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Takes a screenshot for a given view.
     * @param view Target view
     * @return screenshot encoded as Base64
     */
    public static String screenshot(final View view) throws Exception {

        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        final TTResultHolder holder = new TTResultHolder();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = captureViewBitmap(view);
                    bitmap.compress(CompressFormat.JPEG, 60, outputStream);
                } catch (Exception e) {
                    holder.exception = e;
                } finally {
                    if (bitmap != null) {
                        view.destroyDrawingCache();
                        bitmap.recycle();
                    }
                }
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            TouchTestHelper.runOnUiThread(runnable);
        }

        if (holder.exception != null) {
            // Failures from the UI thread are rethrown on the calling thread.
            throw holder.exception;
        }

        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Take screen shot of the main screen of this device
     * @return screenshot as Base64 string
     * @throws Exception
     */
    public static String screenshot() throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Bitmap bitmap =  internalScreenshot();
        bitmap.compress(CompressFormat.JPEG, 60, baos);
        bitmap.recycle();
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Take internal screen shot of the main screen of this device
     * @return screenshot as bitmap object
     * @throws Exception
     */
    public static Bitmap internalScreenshot() throws Exception {
        final TTResultHolder holder = new TTResultHolder();

        findRootView();

        // retry until the root view can be drawn or the retry limit is reached
        int count = 0;
        View view;
        // Up to MAX_RETRIES (20) waits of RETRY_DELAY_MS (100 ms), about 2 s in all. After the
        // limit the loop exits even if view is null or cannot be drawn, and the failure then
        // surfaces from captureView inside the runnable.
        while (true) {
            view = findRootView();
            if ((view != null && captureViewBitmap(view) != null) || count >= MAX_RETRIES)
                break;
            count++;
            try {
                TTLog.log("Retry (#" + count + ") taking screenshot, root view is " + (view == null ? "null" : "not ready") + "...");
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException ignored) {}
        }

        final View v = view;

        Runnable runnable = new Runnable() {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            @Override
            public void run() {
                // Every view added here has its drawing cache destroyed in finally. Every popover
                // bitmap is recycled there after being drawn onto holder.image.
                ArrayList<View> containers = new ArrayList<View>(); // All containers with drawing cache
                Stack<TTBitmapDataHolder> popoverBitmap = new Stack<TTBitmapDataHolder>(); // All popovers, which should be rendered over orig screenshot
                try {
                    // This must come before collectAlertDialogs: the cropped capture sets
                    // statusBarHeight, which the dialog location is shifted by.
                    holder.image = captureView(v, true);

                    containers.add(v);

                    collectAlertDialogs(containers, popoverBitmap);

                    // Following code uses reflection to return the spinner menu object (if it exists) so that it can be
                    // merged into the screenshot that is returned to the client.
                    Class<?> screenShotClass = Class.forName("com.dalnonex.android.touchtest.TTScreenShot");
                    Method popupScreenshotMethod;

                    try {
                        // getDeclaredMethod finds only a method declared on TTScreenShot itself,
                        // not the empty inherited one, so its absence is ignored. A missing
                        // TTScreenShot class, however, fails the whole screenshot.
                        popupScreenshotMethod = screenShotClass.getDeclaredMethod("getSpinnerPopup", containers.getClass(), popoverBitmap.getClass());
                        popupScreenshotMethod.invoke(null, containers, popoverBitmap);
                    } catch (NoSuchMethodException ignored) {
                    }

                    if (popoverBitmap.size() > 0) {
                        Canvas canvas = new Canvas(holder.image);
                        // Stack iterates in push order, so later popovers are drawn on top of
                        // earlier ones.
                        for (TTBitmapDataHolder tempHolder : popoverBitmap) {
                            if (tempHolder.bitmap != null) {
                                drawHolder(canvas, tempHolder);
                            }
                        }
                        canvas.save();
                    }
                } catch (Exception e) {
                    holder.exception = e;
                } finally {
                    // destroy all kinds of caches
                    for (View container : containers) {
                        container.destroyDrawingCache();
                    }
                    for (TTBitmapDataHolder bitmapHolder : popoverBitmap) {
                        if (bitmapHolder.bitmap != null) {
                            bitmapHolder.bitmap.recycle();
                        }
                    }
                }
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            TouchTestHelper.runOnUiThread(runnable);
        }

        if (holder.exception != null) {
            throw holder.exception;
        }

        return holder.image;
    }

    /**
     * Captures given view into the bitmap
     * @param v view to capture into bitmap
     * @param cropStatusBar if true will remove status bar from screenshot's top
     * @return bitmap of the given view
     */
    static Bitmap captureView(View v, boolean cropStatusBar) {
        // With cropStatusBar set, the uncropped capture is recycled in finally, even if cropping
        // throws. Only the cropped copy is returned.
        Bitmap rv = null;
        try {
            rv = captureViewBitmap(v);
            if (cropStatusBar) {
                Activity activity = TouchTestCache.getInstance().getActivity();
                Activity parentActivity;
                // Display size is taken from the topmost parent activity.
                while ((parentActivity = activity.getParent()) != null) {
                    activity = parentActivity;
                }
                Rect r = new Rect();
                v.getWindowVisibleDisplayFrame(r);
                statusBarHeight = r.top;
                int fullWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
                int fullHeight = activity.getWindowManager().getDefaultDisplay().getHeight();

                // Width and height are clamped to the captured bitmap. For example, a 1080x1920
                // capture with a 63 px bar is cropped to 1080x1857 starting at y=63.
                if (fullWidth > rv.getWidth()) {
                    fullWidth = rv.getWidth();
                }
                if (fullHeight > rv.getHeight()) {
                    fullHeight = rv.getHeight();
                }

                return cropBitmap(rv, 0, statusBarHeight, fullWidth, fullHeight - statusBarHeight);
            }
            return rv;
        } finally {
            // the uncropped source bitmap is no longer needed
            if (cropStatusBar && rv != null) {
                rv.recycle();
            }
        }
    }

    /**
     * Captures bitmap of given view in the main thread
     * @param v view to capture bitmap for
     * @return bitmap of given view
     */
    protected static Bitmap captureViewBitmap(final View v) {
        // On the main thread, the view is drawn into a new ARGB_8888 bitmap of its current size. A
        // zero width or height makes allocation throw IllegalArgumentException, which returns
        // null. An out-of-memory failure propagates as TouchTestDriverCommonException.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                Bitmap bm = allocateBitmap(v.getWidth(), v.getHeight(), Config.ARGB_8888);
                Canvas canvas = new Canvas(bm);
                // Tell the view to render into the bitmap
                v.draw(canvas);
                return bm;
            } catch (IllegalArgumentException e) {
                return null;
            }
        } else {
            // We will use a Set to pass the result back from the closure
            final Set<Bitmap> finalHolder = new HashSet<Bitmap>();
            try {
                TouchTestHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = captureViewBitmap(v);
                        if (bitmap != null) {
                            finalHolder.add(bitmap);
                        }
                    }
                });
                if (finalHolder.size() == 1) {
                    return finalHolder.iterator().next();
                } else {
                    return null;
                }
            } catch (TouchTestDriverCommonException e) {
                // Already-translated failures pass through unchanged. Anything else is logged and
                // wrapped.
                throw e;
            } catch (Exception e) {
                TTLog.log("Cannot get view's bitmap", e);
                throw new TouchTestDriverCommonException("TouchTestDriverException.CannotCaptureScreenshot", e.toString());
            }
        }
    }

    /**
     * Crops a portion of the bitmap into a new bitmap.<br>
     *
     * @param bitmap the bitmap from which a portion is being cropped
     * @param x      the x (horizontal) pixel based offset from which the portion should be cropped
     * @param y      the y (vertical) pixel based offset from which the portion should be cropped
     * @param width  the width of the portion to be cropped in pixels
     * @param height the height of the portion to be cropped in pixels
     * @return a {@link Bitmap} object containing the bitmap specified by the x, y, width, and height
     */
    private static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height) {
        logMemory("before");
        try {
            // A collection is requested before each allocation to lower the chance of
            // OutOfMemoryError with full-screen bitmaps.
            System.gc();
            Bitmap tempBitmap = Bitmap.createBitmap(bitmap, x, y, width, height);

            if (tempBitmap == null) {
                TTLog.log("Unable to take screenshot, cannot create a bitmap");
            }

            return tempBitmap;
        }
        catch (OutOfMemoryError e) {
            TTLog.log("Unable to take screenshot, lacking of memory");
            // Out-of-memory becomes a driver exception carrying this message key. An out-of-range
            // rectangle still surfaces as IllegalArgumentException.
            throw new TouchTestDriverCommonException("TouchTestDriverException.NotEnoughMemoryAvailableForScreenshot");
        } finally {
            logMemory("after");
        }
    }

    /**
     * Logs memory stats
     *
     * @param prepend a string to prepend to memory logs
     */
    private static void logMemory(String prepend) {
        // All figures are in KB, and used is total minus free.
        long free = (Runtime.getRuntime().freeMemory() / 1024);
        long used = (Runtime.getRuntime().totalMemory() / 1024) - free;
        long total = (Runtime.getRuntime().totalMemory() / 1024);
        long max = Runtime.getRuntime().maxMemory() / 1024;

        TTLog.log(prepend + " used: " + used + "KB free: " + free + "KB, total: " + total + "KB, max: " + max + "KB");
    }

    /**
     * Allocates a bitmap for a portion of the source bitmap.<br>
     *
     * @param width  the width of the bitmap in pixels
     * @param height the height of the bitmap in pixels
     * @param config the color configuration of the bitmap (ARGB, RGB, etc)
     * @return a {@link Bitmap} object containing the bitmap specified by the width, height, and color configuration
     */
    private static Bitmap allocateBitmap(int width, int height, Config config) {
        logMemory("before");
        try {
            System.gc();
            Bitmap tempBitmap = Bitmap.createBitmap(width, height, config);

            if (tempBitmap == null) {
                TTLog.log("Unable to take screenshot, cannot create a bitmap");
            }

            return tempBitmap;
        }
        catch (OutOfMemoryError e) {
            TTLog.log("Unable to take screenshot, lacking of memory");
            throw new TouchTestDriverCommonException("TouchTestDriverException.NotEnoughMemoryAvailableForScreenshot");
        } finally {
            logMemory("after");
        }
    }

    /**
     * NOTE: this should be implemented in app's TTScreenShot subclass of TTAbstractScreenshot
     * @param containers list with containers for drawing cache (reflection path)
     * @param popoverBitmap stack of popover bitmaps (reflection path)
     */
    public static void getSpinnerPopup(ArrayList<View> containers, Stack<TTBitmapDataHolder> popoverBitmap) {
    }

    /**
     * Renders given bitmap over a given canvas, obeying parameters
     * @param canvas where to render bitmap
     * @param bitmapDataHolder data holder containing layout information, bitmap and location
     */
    static void drawHolder(Canvas canvas, TTBitmapDataHolder bitmapDataHolder) {

        if (bitmapDataHolder.layoutParams != null) {
            // Only exact CENTER gravity is recentred. For example, an 800 px wide bitmap on a 1080
            // px canvas goes to x=140.
            if (bitmapDataHolder.layoutParams.gravity == Gravity.CENTER) {
                // put it in middle of screen
                bitmapDataHolder.location[0] = (canvas.getWidth() - bitmapDataHolder.bitmap.getWidth()) / 2;
                bitmapDataHolder.location[1] = (canvas.getHeight() - bitmapDataHolder.bitmap.getHeight()) / 2;
            }
            if ((bitmapDataHolder.layoutParams.flags & LayoutParams.FLAG_DIM_BEHIND) != 0) {

                // dimAmount 0.6 gives alpha 153, a black fill over the whole canvas drawn before
                // the dialog so the dialog itself stays undimmed.
                float alpha = 255 * bitmapDataHolder.layoutParams.dimAmount;

                Paint paint = new Paint();
                paint.setDither(true);
                paint.setAntiAlias(true);
                paint.setStyle(Style.FILL);
                paint.setARGB((int) alpha, 0, 0, 0);

                Path path = new Path();

                path.setFillType(Path.FillType.WINDING);
                path.moveTo(0, 0);
                path.lineTo(0, canvas.getHeight());
                path.lineTo(canvas.getWidth(), canvas.getHeight());
                path.lineTo(canvas.getWidth(), 0);
                path.close();

                canvas.drawPath(path, paint);

            }
        }
        canvas.drawBitmap(bitmapDataHolder.bitmap, bitmapDataHolder.location[0], bitmapDataHolder.location[1], null);
    }

}
