/*
 * Shows a full-screen transparent overlay for picking on-screen elements, added to the window
 * manager as soon as it is constructed and consuming key and touch events. Each touch looks up the
 * first eligible view under the finger, outlines it with nested rounded rectangles and a half-dark
 * mask, and shows a popover for it. In web modes a touched WebView is queried through
 * TTAUTJavaScriptEvaluator at the page point, and the element rectangle it returns is highlighted
 * instead. Touching a spot with no eligible view in a non-web mode tears the overlay down and
 * deactivates the locator. setVisibility locks the activity orientation while the overlay is shown
 * and restores it when the overlay is hidden.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalnonex.android.touchtest.TTCurrentActivity;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebViewClientWrapperUtilities;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocator.TouchTestLocatorMode;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocatorFrameControl.TTRect;
import com.dalnonex.android.utils.TTUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Note: This implementation forces the activity orientation.
 */
public class TTTouchLocatorView extends RelativeLayout implements OnTouchListener, OnClickListener, OnKeyListener
{
	/**
	 * Gap between display size and overlay size; -1 means not yet measured. Added to touch
	 * coordinates before hit-testing and subtracted from screen locations before drawing.
	 */
	private float offsetX = -1f;
	private float offsetY = -1f;

	private TTTouchLocatorPopover popover;

	private View touchedView;
	
	private Path middlePath;
	private Path innerPath;
	private Path outerPath;
	private Path middleFramePath;
	private Path innerFramePath;
	private Path outerFramePath;
	
	private Path maskPath;

	private Paint highlightPaint;
	private Paint blackPaint;
	private Paint clearPaint;

	/**
	 * Set when a gesture starts inside the popover; every later event of that gesture is ignored
	 * until ACTION_UP.
	 */
	boolean ignoringTouches;
	private TTCurrentActivity currentActivity;

	/**
	 * Orientation requested by the activity before the overlay locked it; restored when the
	 * overlay becomes INVISIBLE.
	 */
	private int savedOrientation;

	public TTTouchLocatorView(TTCurrentActivity currentActivity)
	{
		super(currentActivity.getActivity());
		this.currentActivity = currentActivity;
		// Captured before anything can change the requested orientation, so hiding the overlay can
		// put it back.
		savedOrientation = this.currentActivity.getActivity().getRequestedOrientation();
		highlightPaint = new Paint();
		highlightPaint.setDither(true);
		highlightPaint.setAntiAlias(true);
		highlightPaint.setColor(TTTouchLocatorPopover.HIGHLIGHT_COLOR);
		highlightPaint.setStyle(Paint.Style.STROKE);
		highlightPaint.setStrokeJoin(Paint.Join.ROUND);
		highlightPaint.setStrokeCap(Paint.Cap.ROUND);
		highlightPaint.setStrokeWidth(TTTouchLocatorPopover.HIGHLIGHT_STROKE_WIDTH);

		blackPaint = new Paint();
		blackPaint.setDither(true);
		blackPaint.setAntiAlias(true);
		blackPaint.setColor(0xFF000000);
		blackPaint.setStyle(Paint.Style.STROKE);
		blackPaint.setStrokeJoin(Paint.Join.ROUND);
		blackPaint.setStrokeCap(Paint.Cap.ROUND);
		blackPaint.setStrokeWidth(1f);

		clearPaint = new Paint();
		clearPaint.setDither(true);
		clearPaint.setAntiAlias(true);
		clearPaint.setStyle(Paint.Style.FILL);

		// Fully transparent background, so only what onDraw paints is visible.
		setBackgroundColor(0x0);

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();

		params.format = PixelFormat.TRANSPARENT;
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).addView(this, params);

		// Registering itself as touch listener makes onTouch run before onTouchEvent for every
		// event.
		setOnClickListener(this);
		setOnKeyListener(this);
		setOnTouchListener(this);
	}

	/**
	 * Reports each key event as handled so it is not passed on while the overlay is up.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return true;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		return true;
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return true;
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		return true;
	}
	
	@Override
	public boolean onKeyShortcut(int keyCode, KeyEvent event) {
		return true;
	}

	/**
	 * Only reached when onTouch returns false (a touch-down inside the popover); the event is
	 * still reported as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return true;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		return true;
	}

	@Override
	public void onClick(View view)
	{
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{

		// ACTION_UP is checked first so it always clears ignoringTouches, even during an ignored
		// gesture.
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			// the gesture is over, stop ignoring touches
			ignoringTouches = false;
			return true;
		}

		if (ignoringTouches)
			return true;

		// Measured on the first touch, after layout. For example a 1080x1920 display and a
		// 1080x1845 overlay give offsetY 75, so a touch at y 100 is tested at screen y 175.
		if ((offsetX == -1 || offsetX == -1) && getContext() instanceof Activity)
		{
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = ((Activity) getContext()).getWindowManager();
			wm.getDefaultDisplay().getMetrics(metrics);
			offsetX = metrics.widthPixels - getWidth();
			offsetY = metrics.heightPixels - getHeight();
		}

		if (popover == null)
		{
			// The popover is created lazily, on the first touch the overlay does not ignore.
			popover = new TTTouchLocatorPopover(this, getContext());
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if (popover != null)
			{
				// Only a touch-down can start an ignored gesture; later move events inside the
				// popover are hit-tested as normal.
				if (TTTouchLocator.pointInside(event.getX() + offsetX, event.getY() + offsetY, popover.getContentView()))
				{
					// the rest of this gesture belongs to the popover
					ignoringTouches = true;
					return false;
				}
			}
		}

		// Holds this object's lock while touchedView is replaced and the highlight and popover are
		// rebuilt.
		synchronized (this)
		{
			View previousTouchedView = touchedView;
			touchedView = TTTouchLocator.findFirstViewAt(event.getX() + offsetX, event.getY() + offsetY,
					new TTTouchLocatorCondition()
			{
				public boolean accept(View v)
				{
					boolean eligible = true;
					if (TTTouchLocator.getMode() == TouchTestLocatorMode.TouchTestLocatorOutputWebScreenshotMode
							|| TTTouchLocator.getMode() == TouchTestLocatorMode.TouchTestLocatorValidationWebScreenshotMode)
					{
						// web modes only accept WebViews
						eligible = (v instanceof WebView);
					}

					try
					{
						// Views with alpha 0 are skipped; if the alpha cannot be read, eligibility
						// is left as it was.
						eligible = eligible && TTUtils.getAlpha(v) != 0.0f;
					}
					catch(Exception e)
					{
						TTLog.logInfo("Cannot get alpha of " + v, e);
					}
					
					if(v instanceof ViewGroup && !(v instanceof WebView))
					{
						// skip view groups with a transparent background
						try
						{
							eligible = eligible && TTUtils.getAndroidBackgroundColor(v) != -2;
						}
						catch(Exception e)
						{
							TTLog.logInfo("Cannot get background color of " + v, e);
						}					
					}
					
					// Even an eligible view is rejected unless it and its ancestors are shown.
					return v.isShown() && eligible;
				}
			});

			if (touchedView != null)
			{
				TTLog.log("isAccessible hittest is " + touchedView);
				TTLog.log("isAccessible hittest isShown " + touchedView.isShown());
				TTLog.log("isAccessible hittest isOpaque " + touchedView.isOpaque());
				TTLog.log("isAccessible hittest getVisibility " + touchedView.getVisibility());
				TTLog.log("isAccessible hittest getBackground " + touchedView.getBackground());
				try
				{
					TTLog.log("isAccessible hittest TTUtils.getAndroidBackgroundColor(view) " + TTUtils.getAndroidBackgroundColor(touchedView));
				}
				catch(Exception e){}

				if(touchedView instanceof WebView) //Potentially web element needed
				{
					if(TTTouchLocator.getMode() == TouchTestLocatorMode.TouchTestLocatorOutputScreenshotMode
							|| TTTouchLocator.getMode() == TouchTestLocatorMode.TouchTestLocatorValidationScreenshotMode)
					{
						// in screenshot modes a WebView is handled like any other view
						if(previousTouchedView != touchedView) {
							int[] xy = new int[2];
							touchedView.getLocationOnScreen(xy);
							// Converting the screen location to overlay coordinates: with offsetY
							// 75, a view at screen y 75 is drawn at y 0.
							xy[0] = (int)(xy[0] - offsetX);
							xy[1] = (int)(xy[1] - offsetY);
							highlightViewAt(xy);
							popover.showTouchedView(touchedView, offsetX, offsetY, event, currentActivity.getDecorView());
							view.invalidate();
							
							if(TTTouchLocator.getMode() == TouchTestLocatorMode.TouchTestLocatorValidationScreenshotMode
									|| TTTouchLocator.getMode() == TouchTestLocatorMode.TouchTestLocatorValidationWebScreenshotMode)
							{
								TTTouchLocatorFrameControl.init(this, touchedView);
							}
						}
					}
					else
					{
						// Page coordinates are the touch position relative to the WebView divided
						// by its zoom: a touch at x 300 with the WebView at screen x 0 and scale 2
						// gives page x 150.
						float scale = ((WebView)touchedView).getScale();						

						int[] xy = new int[2];
						touchedView.getLocationOnScreen(xy);

						float localX = event.getX() - xy[0];
						float localY = event.getY() - xy[1];

						final Rect visibleViewArea = new Rect();
						currentActivity.getDecorView().getWindowVisibleDisplayFrame(visibleViewArea);

						localX = localX / scale;
						localY = localY / scale;
						
						String js = "javascript:window.TouchTestLocator.inspectWithPoint("
        			+ localX + ", " + localY + ");";
						
						// getValue returns the variable's value as text; anything but "true"
						// (including "" on timeout) counts as not loaded, and the helper scripts
						// are injected.
						boolean isLoaded = Boolean.valueOf(TTAUTJavaScriptEvaluator
                                               .getInstance()
                                               .getValue(
                                                       (WebView)touchedView,
                                               "window.ttr_initialized"));
                				if(!isLoaded)
                				{
                        				TTWebViewClientWrapperUtilities.loadScripts((WebView)touchedView, true);
                				}
						
						// The result is expected as JSON with locators, x, y, w, h and tagName in
						// page units.
						String result = TTAUTJavaScriptEvaluator.getInstance().execute((WebView)touchedView, js);

						if (result != null && result.length() > 0)
						{
							try
							{
								List<String> locators = new ArrayList<String>();

								JSONObject obj = new JSONObject(new JSONTokener(result));
								JSONObject jsonLocators = obj.getJSONObject("locators");

								Locator l = Locator.parseLocator(jsonLocators.toString());

								// Back to screen pixels: page x 100 at scale 2 in a WebView at
								// screen x 0 gives 200.
								float x = (float)(obj.getDouble("x") * scale) + xy[0];
								float y = (float)(obj.getDouble("y") * scale) + xy[1];
								float h = (float) (obj.getDouble("h") * scale);
								float w = (float) (obj.getDouble("w") * scale);
								// highlightRect takes height before width, while TTRect below
								// takes width before height.
								highlightRect(x, y, h, w);

								// Offsets of 0 because x and y already include the WebView's
								// screen position.
								popover.showHybridTouchedView(touchedView, 0, 0, x,
										y,
										h,
										w,
										l, obj.getString("tagName"), event, currentActivity.getDecorView());
								view.invalidate();
								
								if(TTTouchLocator.getMode() == TouchTestLocatorMode.TouchTestLocatorValidationScreenshotMode
										|| TTTouchLocator.getMode() == TouchTestLocatorMode.TouchTestLocatorValidationWebScreenshotMode)
								{
									//init a framecontrol to allow to fiddle with it
									TTRect rect = new TTRect(x, y, w,h);
									
									TTTouchLocatorFrameControl.init(this, rect);
								}
							}
							catch (Exception e)
							{
								// A malformed result is only logged; the touch is still consumed
								// and the overlay stays.
								TTLog.log("Caught Exception: ", e);
							}
						}
					}
				}
				else
				{
					if(previousTouchedView != touchedView)
					{
						int[] xy = new int[2];
						touchedView.getLocationOnScreen(xy);
						xy[0] = (int)(xy[0] - offsetX);
						xy[1] = (int)(xy[1] - offsetY);
						highlightViewAt(xy);
						popover.showTouchedView(touchedView, offsetX, offsetY, event, currentActivity.getDecorView());
						view.invalidate();
						
						if(TTTouchLocator.getMode() == TouchTestLocatorMode.TouchTestLocatorValidationScreenshotMode
								|| TTTouchLocator.getMode() == TouchTestLocatorMode.TouchTestLocatorValidationWebScreenshotMode)
						{
							TTTouchLocatorFrameControl.init(this, touchedView);
						}
					}			
				}
			}
			else
			{
				// In web modes a miss only shows a toast; the overlay stays active.
				if(TTTouchLocator.getMode() == TouchTestLocatorMode.TouchTestLocatorOutputWebScreenshotMode
						|| TTTouchLocator.getMode() == TouchTestLocatorMode.TouchTestLocatorValidationWebScreenshotMode)
				{
					Toast.makeText(getContext(), "TouchTest: You asked for a web element but there is no webview found here", Toast.LENGTH_LONG).show();
				}
				else
				{	
					// Any other miss cancels locating: clears the highlight, dismisses the
					// popover, removes the overlay from the window and switches the locator off,
					// telling the server (disableLocator).
					middlePath = null;
					resetMask();
					view.invalidate();
					popover.dismiss();

					try
					{
						((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(this);
					}
					catch (IllegalArgumentException e)
					{
						// thrown when the view is no longer attached to the window manager
						TTLog.debug(this + ": " + e.getMessage());
					}
					TTRecorder.deactivateTouchTestLocator();
				}
			}
		}

		return true;
	}

	/**
	 * Called with a frame from the frame control, given relative to the locator root view. The
	 * root's screen position is added, so f.x 10 with the root at (0, 75) is highlighted at x 10,
	 * y 75 + f.y. The popover gets a custom locator whose only entry is the frame text. A null
	 * frame outlines the whole overlay and dismisses the popover.
	 */
	public void updateWithFrame(TTRect f)
	{
		if(f != null)
		{
			int[] xy = new int[2];
			TTTouchLocator.getTouchLocatorActions().getRootView().getLocationOnScreen(xy);
			highlightRect(f.x + xy[0], f.y + xy[1], f.h, f.w);			
			popover.showHybridTouchedView(touchedView, 0, 0, f.x + xy[0], f.y + xy[1], f.h,f.w, Locator.parseLocator("{\"locators\":{\"frame\":\""+f.toString()+"\"},\"selected\":\"frame\"}"), "Custom", null, currentActivity.getDecorView());			
			invalidate();
		}
		else
		{
			highlightRect(0,0, getHeight(), getWidth());
			popover.dismiss();
			invalidate();
		}
	}
	
	/**
	 * Builds three outlines inset 0, 2.5 and 5 pixels and a mask with a hole 2.5 pixels inside the
	 * rectangle; onDraw paints them on its next pass.
	 */
	private void highlightRect(float x, float y, float h, float w)
	{
		float offset = 0f;
		TTTouchLocatorView.this.outerPath = TTTouchLocatorView.roundedRectPath(x, y, w + offset, h + offset, 7.5f);
		TTTouchLocatorView.this.middlePath = TTTouchLocatorView.roundedRectPath(x + offset + 2.5f, y + offset
				+ 2.5f, w - 5 + offset, h - 5 + offset, 10.0f);
		TTTouchLocatorView.this.innerPath = TTTouchLocatorView.roundedRectPath(x + offset + 5.0f, y + offset
				+ 5.0f, w - 10 + offset, h - 10 + offset, 5.0f);
		
		maskPath = new Path();
		maskPath.setFillType(Path.FillType.WINDING);
		// The outer border runs down, right, up, left, while the inner loop runs the other way.
		// Under WINDING fill the inside of the hole has winding number zero and stays undimmed.
		// The stretch from the right edge to the hole is drawn out and back, so it adds nothing.
		maskPath.moveTo(0f, 0f);
		maskPath.lineTo(0f, getHeight());
		maskPath.lineTo(getWidth(), getHeight());
		maskPath.lineTo(getWidth(), y - 2.5f + h);
		maskPath.lineTo(x + 2.5f, y - 2.5f + h);
		maskPath.lineTo(x + 2.5f, y + 2.5f);
		maskPath.lineTo(x - 2.5f + w, y + 2.5f);
		maskPath.lineTo(x - 2.5f + w, y - 2.5f + h);
		maskPath.lineTo(getWidth(), y - 2.5f + h);
		maskPath.lineTo(getWidth(), getHeight());
		maskPath.lineTo(getWidth(), 0f);
		maskPath.close();
	}

	/**
	 * Requires touchedView to be set; uses its measured size at the overlay position given in xy.
	 */
	private void highlightViewAt(int[] xy)
	{
		highlightRect(xy[0], xy[1], touchedView.getHeight(), touchedView.getWidth());
	}

	/**
	 * Each corner arc is inscribed in an r by r box, so the visible corner radius is r/2: r 10
	 * gives corners of radius 5. Edges run between the arc boxes, for example the right edge from
	 * y + r to y + h - r.
	 */
	static Path roundedRectPath(float x, float y, float w, float h, float r)
	{
		Path result = new Path();
		float p0x1 = x + r;
		float p0y1 = y;
		float p0x2 = x + w - r;
		float p0y2 = y;
		float p1x1 = x + w;
		float p1y1 = y + r;
		float p1x2 = x + w;
		float p1y2 = y + r + (h - 2 * r);
		float p2x1 = x + w - r;
		float p2y1 = y + h;
		float p2x2 = x + r;
		float p2y2 = y + h;
		float p3x1 = x;
		float p3y1 = y + r + (h - 2 * r);
		float p3x2 = x;
		float p3y2 = y + r;
		Path path = new Path();
		path.moveTo(p0x1, p0y1);
		path.lineTo(p0x2, p0y2);
		RectF rect1 = new RectF(p0x2, p0y2, p1x1, p1y1);
		path.arcTo(rect1, 270, 90);
		path.lineTo(p1x2, p1y2);

		RectF rect2 = new RectF(p1x2 - r, p1y2, p2x1 + r, p2y1);

		path.arcTo(rect2, 0, 90);
		path.lineTo(p2x2, p2y2);
		RectF rect3 = new RectF(p3x1, p3y1, p2x2, p2y2);
		path.arcTo(rect3, 90, 90);
		path.lineTo(p3x2, p3y2);

		RectF rect4 = new RectF(p0x1 - r, p0y1, p3x2 + r, p3y2);
		path.arcTo(rect4, 180, 90);
		path.lineTo(p0x1, p0y1);
		path.close();
		return path;
	}
	
	/**
	 * The frame spans the overlay's width and runs from the top of the window's visible area, such
	 * as below a status bar, to the overlay's bottom.
	 */
	private void updateScreenPaths()
	{
		final Rect visibleViewArea = new Rect();
		float x = 0;
		float y = 0;
		currentActivity.getDecorView().getWindowVisibleDisplayFrame(visibleViewArea);
		y = visibleViewArea.top;
		float w = getWidth();
		float h = getHeight() - visibleViewArea.top;
		
		TTTouchLocatorView.this.outerFramePath = TTTouchLocatorView.roundedRectPath(x, y, w, h, 7.5f);
		TTTouchLocatorView.this.middleFramePath = TTTouchLocatorView.roundedRectPath(x + 2.5f, y + 2.5f, w - 5, h - 5, 10.0f);
		TTTouchLocatorView.this.innerFramePath = TTTouchLocatorView.roundedRectPath(x + 5, y + 5, w - 10, h - 10, 5.0f);
	}
	
	private void resetMask()
	{
		maskPath = new Path();
		maskPath.setFillType(Path.FillType.WINDING);
		maskPath.moveTo(0f, 0f);
		maskPath.lineTo(0f, getHeight());
		maskPath.lineTo(getWidth(), getHeight());
		maskPath.lineTo(getWidth(), 0f);
		maskPath.close();
	}
	

	@Override
	protected void onDraw(Canvas canvas)
	{
		// middleFramePath is set only by updateScreenPaths, so the screen frame and initial mask
		// are built once, on the first draw.
		if(middleFramePath == null)
		{
			resetMask();
			updateScreenPaths();
		}
		
		if(maskPath != null)
		{
			// The canvas is cleared first because the overlay redraws over its own earlier frame.
			// The mode is then switched to SRC so the mask replaces pixels with black at alpha 128
			// instead of blending.
			clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			canvas.drawPaint(clearPaint);
			clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			clearPaint.setARGB(128, 0x00, 0x00, 0x00);						
			canvas.drawPath(maskPath, clearPaint);
		}
		
		if(middleFramePath != null)
		{
			canvas.drawPath(middleFramePath, highlightPaint);
		}
		
		if(innerFramePath != null)
		{
			canvas.drawPath(innerFramePath, blackPaint);
		}
		
		if(outerFramePath != null)
		{
			canvas.drawPath(outerFramePath, blackPaint);
		}
		
		// The element highlight is drawn last so it sits on top of the mask and screen frame.
		if (this.middlePath != null && this.highlightPaint != null)
			canvas.drawPath(this.middlePath, this.highlightPaint);
		if (this.outerPath != null && this.blackPaint != null)
			canvas.drawPath(this.outerPath, this.blackPaint);
		if (this.innerPath != null && this.blackPaint != null)
			canvas.drawPath(this.innerPath, this.blackPaint);
		
	}

		
	@Override
	public void setVisibility(int visibility)
	{
		// Only INVISIBLE restores the orientation and clears the highlight, frame control and
		// popover. Any other value, including GONE, saves the current request and locks the
		// activity to its present orientation.
		if (visibility == View.INVISIBLE)
		{
			currentActivity.getActivity().setRequestedOrientation(savedOrientation);
			touchedView = null;
			middlePath = null;
			resetMask();
			TTTouchLocatorFrameControl.destroy();
			
			if (popover != null)
				popover.dismiss();
		} else
		{
			savedOrientation = currentActivity.getActivity().getRequestedOrientation();
			// Landscape maps to SCREEN_ORIENTATION_LANDSCAPE; every other configuration, including
			// square or undefined, is locked to portrait.
			final int currentOrientation = currentActivity.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
					? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			currentActivity.getActivity().setRequestedOrientation(currentOrientation);
		}
		super.setVisibility(visibility);
	}
}
