/*
 * Scrolls a ScrollView for touch-test automation. The step is 100 density-independent pixels,
 * converted to pixels when the element is built. scroll jumps to an absolute y offset.
 * scrollToVisible searches for the located element, optionally resets to the top, and then hands
 * off to scrollAndSearch. scrollAndSearch moves one step at a time and searches again, recursing
 * until the element is accessible or an edge is reached. The shared completion flag is cleared at
 * the start and set again in a finally block.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.widget.ScrollView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.automation.TTAppActionStatus;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.locator.LocatorParser;

public class TTNativeScrollViewElement extends TTNativeElement {

	/**
	 * Holds the base step until the constructor multiplies it by the display density; for example,
	 * a density of 2.0 gives 200 px.
	 */
	private float scrollStepPx = baseScrollStep; // Calculated at instantiation to match device density
	private static final int baseScrollStep = 100;

	public TTNativeScrollViewElement(ScrollView view,
			boolean mainWindowChild) {
		super(view, mainWindowChild);

		DisplayMetrics metrics = new DisplayMetrics();
		// Requires a current activity, whose default display supplies the density.
		Activity currentActivity = com.dalnonex.android.touchtest.TTActivityManager.getInstance().getCurrentActivity().getActivity();
		currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		scrollStepPx = baseScrollStep * metrics.density;
	}

	@Override
	public void scroll(final String offset) throws Exception {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Only the text after the last comma is used, so "0,250.5" scrolls to y 250, and
				// text with no comma is parsed whole. The horizontal scroll position is kept. The
				// flag is set true right after the smooth scroll starts, not after it ends.
				TTAppActionStatus.setAppActionCompletionStatus(false);
				((ScrollView)(TTNativeScrollViewElement.this.getView())).smoothScrollTo(TTNativeScrollViewElement.this.getView().getScrollX(), (int)Float.parseFloat(offset.substring(offset.lastIndexOf(',') + 1).trim()));
				TTAppActionStatus.setAppActionCompletionStatus(true);
			}
		});
	}

	@Override
	public void scrollToVisible(String scrollToLocator, String dir)
			throws Exception {

		if (scrollToLocator.startsWith("{")) {
			scrollToLocator = LocatorParser.parse(scrollToLocator).getLocator();
		}

		final ScrollView scrollView = (ScrollView)this.getView();
		// The finally block sets the flag true on every exit, including a thrown exception.
		TTAppActionStatus.setAppActionCompletionStatus(false);

		try {
			TTNativeElement elm = TTAutomationTaskHandler.findElementWithWait(scrollToLocator, 1, 1, false);
			this.assertAccessible(elm, scrollToLocator);
		} catch (TouchTestDriverException ex) {
			if ((ex.getMessageID() == "TouchTestDriverException.ElementNotFound" || ex.getMessageID() == "TouchTestDriverException.ElementNotVisible")) {

				// Unlike the list element, an empty direction does not reset to the top; because
				// it is not "scrollDown", scrollAndSearch then pages upward. The scroll to the top
				// is posted and not waited for.
				if ("scrollFromTop".equals(dir) || dir == null) {
					this.runOnUiThread(new Runnable() {	
						@Override
						public void run() {
							TTLog.log("Scrolling to top");
							scrollView.smoothScrollTo(0, 0);
						}
					});
					dir = "scrollDown";
				}

			} else {
				throw ex;
			}

			float offset = 0;
			this.scrollAndSearch(scrollToLocator, dir, offset, true);
			return;
		} finally {
			TTAppActionStatus.setAppActionCompletionStatus(true);
		}
	}

	/**
	 * offset is the assumed scroll position, counted from 0 and growing by one step per recursion.
	 * firstTry decides whether to search once before moving.
	 */
	private void scrollAndSearch(final String scrollToLocator, final String dir, float offset, boolean firstTry) throws Exception {
		final ScrollView scrollView = (ScrollView)this.getView();

		if (firstTry)
		{
			// A failure here is swallowed so that the first step still happens.
			try {
				TTNativeElement elm = TTAutomationTaskHandler.findElementWithWait(scrollToLocator, 1, 1, false);
				this.assertAccessible(elm, scrollToLocator);
				if (elm != null) 
				{
					return;
				}
			} catch(TouchTestDriverException ex) {
				//We are scrolling so we will try again
			}
		}

		float newOffset;
		if ("scrollDown".equals(dir))
		{
			// Downward: the next offset is capped at the content height. For example, 400 + 200
			// with a content height of 1500 gives 600.
			newOffset = Math.min(offset + this.scrollStepPx, this.getContentHeight(scrollView));
		}
		else
		{
			// Upward moves are based on the view's current scrollY, not on the offset parameter.
			newOffset = Math.max(scrollView.getScrollY() - this.scrollStepPx, 0);
		}

		this.runOnUiThread(new Runnable() {	
			private int offset;
			@Override
			public void run() {
				TTAppActionStatus.setAppActionCompletionStatus(false);
				scrollView.smoothScrollTo(scrollView.getScrollX(), offset);
				TTAppActionStatus.setAppActionCompletionStatus(true);
			}

			// Stores the truncated newOffset in the runnable before it is handed to runOnUiThread.
			private Runnable setOffset(int off)
			{
				this.offset = off;
				return this;
			}
		}.setOffset((int)newOffset));

		try {
			TTNativeElement elm = TTAutomationTaskHandler.findElementWithWait(scrollToLocator, 1, 1, false);
			this.assertAccessible(elm, scrollToLocator);

		} catch (TouchTestDriverException ex) {
			if ((ex.getMessageID() == "TouchTestDriverException.ElementNotFound" || ex.getMessageID() == "TouchTestDriverException.ElementNotVisible")) {

				int contentHeight = this.getContentHeight(scrollView);

				// Stops once the viewport reaches the content end; for example, an offset of 1000
				// plus a height of 600 is at or beyond a content height of 1500.
				if ("scrollDown".equals(dir) && offset + scrollView.getHeight() >= contentHeight)
				{
					throw new TouchTestDriverException("'" + scrollToLocator + "' not found using " + dir);
				}
				else if (!"scrollDown".equals(dir) && scrollView.getScrollY() == 0)
				{
					throw new TouchTestDriverException("'" + scrollToLocator + "' not found using " + dir);
				}
				else
				{
					//need to scroll to next position
					this.scrollAndSearch(scrollToLocator, dir, offset + this.scrollStepPx, false);
					// Each step recurses with firstTry false, because the search was just done
					// after the move.
					return;
				}
			} else {
				throw ex;
			}
		}		
	}

	/**
	 * Uses the first child's measured height as the content height, or the view's own height when
	 * there are no children.
	 */
	private int getContentHeight(ScrollView view)
	{
		//for ScrollViews, there should only be a single child, which is the contents inside the scrollview
		int contentHeight = view.getHeight();
		if (view.getChildCount() > 0)
		{
			contentHeight = view.getChildAt(0).getMeasuredHeight();
		}
		return contentHeight;
	}

	/**
	 * Reports an inaccessible element with the not-found message id, so the callers treat it
	 * exactly like a missing one and keep scrolling.
	 */
	private void assertAccessible(TTNativeElement elm, String locator) throws Exception {
		if (!elm.isAccessible(locator, true))
		{
			throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound");
		}
	}

}
