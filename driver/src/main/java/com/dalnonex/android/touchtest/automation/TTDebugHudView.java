/*
 * Draws a translucent red 20-pixel square over a WebView at a given point when the debug HUD flag
 * is on, keeping one overlay per WebView. show looks up or creates the overlay, adds it as a child
 * sized to the WebView, then moves the square; detaching removes the map entry so a later show
 * builds a fresh overlay.
 */
package com.dalnonex.android.touchtest.automation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.dalnonex.android.touchtest.TTLog;

import java.util.HashMap;
import java.util.Map;

public class TTDebugHudView extends View 
{
	/**
	 * Entries leave this map only when their overlay detaches from its window.
	 */
	static private Map<WebView, TTDebugHudView> huds = new HashMap<WebView, TTDebugHudView>();
	
	private Rect hudBounds;
	private Paint hudPaint;
	private WebView hudWebView;
	
	public static void show(Context context, Point offset, WebView webview)
	{
		TTDebugHudView hud = huds.get(webview);
		if (hud == null)
		{
			hud = new TTDebugHudView(context);
			hud.setLayoutParams(new AbsoluteLayout.LayoutParams(webview.getWidth(), webview.getHeight(), 0, 0));
			webview.addView(hud);
			huds.put(webview, hud);
		}
		
		hud.updateBounds(offset);
		hud.hudWebView = webview;
	}
	
	private TTDebugHudView(Context context) 
	{
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		
		if (TTLog.s_debugHud)
		{
			hudPaint = new Paint();
			
			if (TTLog.s_debugHud)
			{
				hudPaint.setColor(Color.RED);
				hudPaint.setAlpha(90);
			}
			else
			{
				hudPaint.setAlpha(0); //invisible
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Returning false lets every touch fall through to the WebView beneath.
		return false;
	}
	
	private void updateBounds(Point offset)
	{
		if (TTLog.s_debugHud)
		{
			Rect prev = hudBounds;
			// Offset (100, 50) gives the square from (90, 40) to (110, 60).
			hudBounds = new Rect(offset.x - 10, offset.y-10, offset.x + 10, offset.y + 10);
			invalidate(hudBounds);
			
			// The previous square is invalidated too so it is erased when the square moves.
			if (prev != null)
			{
				invalidate(prev);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (TTLog.s_debugHud)
		{
			canvas.drawRect(hudBounds, hudPaint);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() 
	{
		huds.remove(hudWebView);
		super.onDetachedFromWindow();
	}
}
