package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.automation.TTSpinner;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.utils.TTDialogHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Stack;

final public class TTScreenShot
{	
	/**
	 * Up to 10 retries 100 ms apart, about one second of waiting for a drawing cache.
	 */
	private static final int c_maxRetry = 10;
	private static final int c_sleepRetry = 100; // ms

    /// <summary>
    /// Returns the screenshot of the current screen as a Base64 encoded JPEG,
    /// with the top dialog and the most recent spinner popup drawn over the application view.
    /// The screenshot is taken on the UI thread.
    /// </summary>
	@SuppressWarnings("deprecation")
	public static String screenshot() throws Exception
	{

		// Filled by the runnable; the bytes are read after runOnUiThread returns.
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		
		// Any unexpected error happened during the UI processing will be caught by this place holder
		final TTUnexpectedExceptionHolder unexpected = new TTUnexpectedExceptionHolder();
		
		TouchTestHelper.runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				ArrayList<View> drawingCacheToDestroy = new ArrayList<View>();				
				// alert list
				Stack<TTBitmapDataHolder> popoverBitmap = new Stack<TTBitmapDataHolder>();
				
				Bitmap application = null;
				try
				{
					View view = TTNativeElement.rootElement().getView();

					// This call also sets s_statusBarHeight, which the dialog and spinner captures
					// below subtract, so it must run before them.
					application = toBitmapAccordingScreen(view, true);					
	
					// Will destroy all of the drawing cache when not needed anymore, 
					// in order to save heap memory and improve performance.
					drawingCacheToDestroy.add(view);			
	
					// The dialog is pushed before the spinner; Stack iterates in insertion order,
					// so the spinner is drawn over the dialog.
					getTopDialog(drawingCacheToDestroy, popoverBitmap);
	
					// get current spinner if there is one
					getSpinnerPopup(drawingCacheToDestroy, popoverBitmap);
	
					// if have popover node add it to resultBitmap
					if (popoverBitmap.size() > 0)
					{
						Canvas comboImage = new Canvas(application);
						for (TTBitmapDataHolder data : popoverBitmap)
						{
							placeDialogOnApplication(comboImage, data);
						}
	
						comboImage.save();
					}
					
					// JPEG quality 60 of 100; the bytes are in outputStream before the finally
					// block frees the bitmaps.
					application.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
				}
				catch(Exception e)
				{
					unexpected.exception = e;
				}
				finally
				{
					// Runs on success and on failure, releasing every cache and bitmap collected
					// so far.
					for (View v : drawingCacheToDestroy)
					{
						v.destroyDrawingCache();
					}
					for (TTBitmapDataHolder data : popoverBitmap)
					{
						if (data.m_bitmap != null)
						{
							data.m_bitmap.recycle();
						}
					}
					if(application != null)
					{
						application.recycle();
					}
				}
			}
			
		});
		
		// If we found an unexpected error, throw.
		if(unexpected.exception != null)
		{
			// An exception raised inside the runnable is rethrown on the calling thread.
			throw unexpected.exception;
		}
				
		return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
	}
	
	private static class TTUnexpectedExceptionHolder
	{
		private Exception exception;
	}

	/**
	 * With adjustWithStatusBar, returns the cropped bitmap and recycles the uncropped one in
	 * finally; without it, returns the drawing cache bitmap, which the caller frees.
	 */
	private static Bitmap toBitmapAccordingScreen(View view, boolean adjustWithStatusBar)
	{
		Bitmap bitmap = null;
		try
		{
            // the view might not have the data yet... so we will retry to get the bitmap during a period of 10 retries
            int iRetryCount = 0;
            while ((bitmap = toBitmap(view)) == null && iRetryCount < c_maxRetry)
            {
                iRetryCount++;
                try
                {
                    TTLog.log("Retry (#" + iRetryCount + ") taking screenshot, view was not ready...");
                    Thread.sleep(c_sleepRetry);
                }
                catch (InterruptedException ignored)
                {
                }
            }
			
			// If the bitmap should be adjusted, strip the status bar from the bitmap
			// so the final image matches the screen of the mobile device.
			if(adjustWithStatusBar)
			{
				Activity activity = TouchTestDriver.getInstance().getActivity();
		        // The outermost parent activity supplies the display size.
		        while(activity.getParent() != null)
		        {
		        	activity = activity.getParent();
		        }
		        

                // get the Status Bar Height so we can remove it if required
                Rect frame = new Rect();
                view.getWindowVisibleDisplayFrame(frame);
                // The top of the visible frame is taken as the status bar height; e.g. with a
                // 1080x1920 display and a top of 63, the crop is 1080x1857 starting at y=63.
                s_statusBarHeight = frame.top;


                int width = activity.getWindowManager().getDefaultDisplay().getWidth();
				int height = activity.getWindowManager().getDefaultDisplay().getHeight();

				return Bitmap.createBitmap(bitmap, 0, s_statusBarHeight, width, height - s_statusBarHeight);
			}
	
			return bitmap;
		}
		finally
		{
			if(adjustWithStatusBar)
			{
				if(bitmap != null)
				{
					bitmap.recycle();
				}
			}
		}
	}

	private static Bitmap toBitmap(View view)
	{
        view.setDrawingCacheEnabled(true);
        // Lays the view out again at 0,0 with its current size before building the cache; the
        // cache can still be null if the view has not drawn yet, which the caller retries.
        view.layout(0, 0, view.getWidth(), view.getHeight());
        view.buildDrawingCache(true);
        Bitmap b = view.getDrawingCache();

        return b;
	}

	private static void getTopDialog(ArrayList<View> drawingCacheToDestroy, Stack<TTBitmapDataHolder> popoverBitmap)
	{
		synchronized (TTDialogHelper.s_alertElementLock)
		{
			if (TTDialogHelper.s_alertElements.size() > 0)
			{
				// Only the most recently registered dialog is captured; nothing is pushed if its
				// reference was cleared or it is hidden.
				Dialog dialog = TTDialogHelper.s_alertElements.get(TTDialogHelper.s_alertElements.size() - 1).get();
			
				if (dialog != null && dialog.isShowing())
				{
					WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
					View dialogView = dialog.getWindow().getDecorView();
					int[] location = new int[2];
					dialogView.getLocationOnScreen(location);
	                
	                // Screen coordinates are shifted up by the status bar height to match the
	                // cropped application image.
	                location[1] -= s_statusBarHeight;
					popoverBitmap.push(new TTBitmapDataHolder(toBitmapAccordingScreen(dialogView, false), location, lp));
					drawingCacheToDestroy.add(dialogView);
				}
			}
		}
	}
	
	private static int s_statusBarHeight = 0;
	
	private static void getSpinnerPopup(ArrayList<View> drawingCacheToDestroy, Stack<TTBitmapDataHolder> popoverBitmap)
	{
        if (TTAutomation.getMostRecentSpinner() != null)
        {
            TTSpinner spinner = new TTSpinner(TTAutomation.getMostRecentSpinner());

           	View dialogView = spinner.getDialogView();
           	WindowManager.LayoutParams layoutParams = spinner.getDialogLayoutParams();
            
           	if(dialogView != null)
           	{
	            int[] location = new int[2];
				// Window coordinates here, unlike the dialog's screen coordinates, then the same
				// status bar shift.
				dialogView.getLocationInWindow(location);
	            
	            location[1] -= s_statusBarHeight;
	            
	            popoverBitmap.push(new TTBitmapDataHolder(toBitmapAccordingScreen(dialogView, false), location, layoutParams));
				drawingCacheToDestroy.add(dialogView);	
           	}
        }
	}

	private static void placeDialogOnApplication(Canvas comboImage, TTBitmapDataHolder data)
	{
        // Two dialog modes:
        // Window showing a dimmed surface, they should block transactions to the "main application window".
        // Window showing directly on the "main application window", they should allow transactions to the "main application window".

        if (data.m_lp != null)
        {
            // Centered dialogs are placed in the middle of the image.
            if (data.m_lp.gravity == Gravity.CENTER)
            {
                // Centered gravity replaces the measured location: a 1080-wide image and an
                // 800-wide dialog give x = 140.
                data.m_location[0] = (comboImage.getWidth() - data.m_bitmap.getWidth()) / 2;
                data.m_location[1] = (comboImage.getHeight() - data.m_bitmap.getHeight()) / 2;
            }

            // Dimmed surface, blocking window.
            if ((data.m_lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
            {
                // dimAmount 0..1 maps to alpha 0..255, e.g. 0.6 gives 153; the dim is painted
                // before the dialog bitmap, so the dialog itself stays undimmed.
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

        // Default behavior: placing the dialog on the "main image application".
        comboImage.drawBitmap(data.m_bitmap, data.m_location[0], data.m_location[1], null);
	}

    private static class TTBitmapDataHolder
    {
		private Bitmap m_bitmap;
		private int[] m_location;
		private WindowManager.LayoutParams m_lp;
		public TTBitmapDataHolder(Bitmap bitmap, int[] location, WindowManager.LayoutParams lp)
		{
			this.m_bitmap = bitmap;
			this.m_location = location;
			this.m_lp = lp;
		}
	}
}
