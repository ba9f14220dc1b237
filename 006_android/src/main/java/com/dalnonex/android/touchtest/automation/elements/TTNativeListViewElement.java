/*
 * Scrolls an AbsListView on behalf of touch-test automation and reports progress through the
 * shared TTAppActionStatus completion flag, which is cleared before UI work and set again when the
 * work is done. scroll posts a delayed smoothScrollBy on the UI thread. scrollToVisible first
 * checks whether the located element sits inside one of the list's rows. If it is not found or not
 * visible, the list may be reset to its top, and then scrollPageUntilFound pages through it
 * recursively. Between pages the calling thread polls the first visible position, bounded by
 * timeoutMillis.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.view.View;
import android.widget.AbsListView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.automation.TTAppActionStatus;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.locator.LocatorParser;

/**
 * A native list view element that supports scrolling.
 * */
public class TTNativeListViewElement extends TTNativeElement {

	/**
	 * Bounds each polling loop: with 100 ms sleeps, 5000 ms allows at most 50 polls before the
	 * loop gives up and the search goes on anyway.
	 */
	private long timeoutMillis = 5000;
	private long pollIntervalMillis = 100;

	protected TTNativeListViewElement(AbsListView view, boolean mainWindowChild) {
		super(view, mainWindowChild);
	}

	@Override
	public void scroll(final String offset) throws Exception {
		// The flag is cleared on the calling thread before anything is posted, so a caller sees
		// the action as pending until the delayed runnable finishes.
		TTAppActionStatus.setAppActionCompletionStatus(false);

		this.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				// scroll after a short delay
				TTNativeListViewElement.this.getView().postDelayed(new Runnable() {	
					@Override
					public void run() {
						String off = offset;

						// the offset may be given as "x,y"; only the y part is used
						if (off != null && off.contains(",") && off.split(",").length == 2)
						{
							off = off.split(",")[1];
						}

						// The value is parsed as a float and then truncated, so "0,120.7" becomes
						// "120.7" and then 120.
						int distance = (int) Float.parseFloat(off);

						if (distance == 0)
						{
							TTAppActionStatus.setAppActionCompletionStatus(true);
						}
						else
						{
							// smooth scroll lasts at least 500 ms, longer for larger distances
							int dur = Math.max(500, Math.abs(distance));
							((AbsListView)TTNativeListViewElement.this.getView()).smoothScrollBy(distance, dur);

							// Completion is signalled only after dur ms, the same duration given
							// to smoothScrollBy; for example, a distance of -1200 gives 1200 ms.
							TTNativeListViewElement.this.getView().postDelayed(new Runnable() {
								@Override
								public void run() {
									TTAppActionStatus.setAppActionCompletionStatus(true);
								}
							}, dur);
						}	
					}
				}, 500);
			}
		});
		
	}

	@Override
	public void scrollToVisible(String scrollToLocator, String dir) throws Exception {

		// Locators that start with "{" are parsed, and only their plain locator string is used for
		// the search.
		if (scrollToLocator.startsWith("{")) {
			scrollToLocator = LocatorParser.parse(scrollToLocator).getLocator();
		}

		final AbsListView listView = (AbsListView) this.getView();
		// If the element is found and lies inside this list, nothing is scrolled and the method
		// returns at once.
		try {
			TTNativeElement elm = TTAutomationTaskHandler.findElementWithoutWait(scrollToLocator, false);
			this.assertInListView(elm);

		} catch (TouchTestDriverException ex) {
			// Only not-found and not-visible failures lead to scrolling; any other driver failure
			// is rethrown.
			if ((ex.getMessageID() == "TouchTestDriverException.ElementNotFound" || ex.getMessageID() == "TouchTestDriverException.ElementNotVisible")) {

				// A null, empty or "scrollFromTop" direction resets the list to row 0 and then
				// pages downward.
				if ("scrollFromTop".equals(dir) || dir == null || dir.isEmpty()) {
					this.runOnUiThread(new Runnable() {	
						@Override
						public void run() {
							TTLog.log("Scrolling to top");
							TTAppActionStatus.setAppActionCompletionStatus(false);
							listView.smoothScrollToPosition(0);
							// also jump directly to the first row
							listView.setSelection(0);
							TTAppActionStatus.setAppActionCompletionStatus(true);
						}
					});
					dir = "scrollDown";
					long elapsed = 0;
					// Blocks the calling thread until the UI thread has reached row 0, or until
					// timeoutMillis has passed.
					while (listView.getFirstVisiblePosition() != 0 && elapsed < timeoutMillis)
					{
						Thread.sleep(pollIntervalMillis);
						elapsed += pollIntervalMillis;
					}
				}
			} else {
				throw ex;
			}

			//page through the list view in the chosen direction
			this.scrollPageUntilFound(scrollToLocator, dir);
		}		
	}

	/**
	 * Searches once per call. It returns when the element is found in the list or found but not
	 * visible. It throws once the list edge in the chosen direction is reached. Otherwise it pages
	 * once and recurses.
	 */
	private void scrollPageUntilFound(final String locator, final String dir) throws Exception {

		final AbsListView listView = (AbsListView) this.getView();
		TTNativeElement elm;
		try {
			elm = TTAutomationTaskHandler.findElementWithoutWait(locator, false);
			this.assertInListView(elm);
			if (elm == null)
			{
				throw new TouchTestDriverException("Unreachable condition?: '" + locator + "' not found using " + dir);
			}
			else
			{
				return;
			}
		} catch (TouchTestDriverException ex) {
			if (ex.getMessageID() == "TouchTestDriverException.ElementNotFound")
			{
				// The bottom is reached when the rows shown cover the last adapter item; for
				// example, first 40 plus 10 children against a count of 50 gives 50 >= 50.
				if ("scrollDown".equals(dir) && listView.getFirstVisiblePosition() + listView.getChildCount() >= listView.getCount())
				{
					throw new TouchTestDriverException("'" + locator + "' not found using " + dir);
				}
				else if ("scrollUp".equals(dir) && listView.getFirstVisiblePosition() == 0)
				{
					throw new TouchTestDriverException("'" + locator + "' not found using " + dir);
				}			
				else
				{
					//need to scroll to next position
					final int position;
					if ("scrollDown".equals(dir))
					{
						int lastPossiblePosition = listView.getCount() - 1;
						// Next page downward: first visible + child count, capped at the last
						// index. For example, first 10 with 8 children in a list of 100 gives 18.
						position = Math.min(listView.getFirstVisiblePosition() + listView.getChildCount(), lastPossiblePosition);
					}
					else
					{
						// Next page upward, floored at 0. For example, first 20 with 8 children
						// gives 13.
						position = Math.max(listView.getFirstVisiblePosition() - listView.getChildCount() + 1, 0);
					}

					this.runOnUiThread(new Runnable() {	
						@Override
						public void run() {
							TTAppActionStatus.setAppActionCompletionStatus(false);
							// Both calls aim at the row before the computed position, for example
							// row 17 when the position is 18.
							listView.smoothScrollToPosition(position - 1);
							// also jump directly to the target row
							listView.setSelection(position - 1);
							TTAppActionStatus.setAppActionCompletionStatus(true);
						}
					});

					// The wait stops when the target row is first, when the loop has already seen
					// the list at either edge, or when the timeout expires.
					long elapsed = 0;
					boolean finished = false;
					//while we've not successfully scrolled and there is room to scroll,
					//wait until we're successful
					while (listView.getFirstVisiblePosition() != position - 1 && !finished && elapsed < timeoutMillis)
					{
						finished = listView.getFirstVisiblePosition() + listView.getChildCount() >= listView.getCount() || listView.getFirstVisiblePosition() == 0;
						Thread.sleep(pollIntervalMillis);
						elapsed += pollIntervalMillis;
					}

					// Each page adds one recursion level, so a long list produces a deep chain of
					// calls.
					this.scrollPageUntilFound(locator, dir);
					return;
				}
			}
			else if (ex.getMessageID() == "TouchTestDriverException.ElementNotVisible")
			{
				//an element that is present but not visible is accepted
				return;
			}
			else
			{
				throw ex;
			}
		}

	}

	/**
	 * Climbs from the element's view to the ancestor that is a direct child of the list, which is
	 * a row. The climb ends at null once a parent is not a View. The element counts as not found
	 * unless that row maps to an adapter position, which getPositionForView reports as anything
	 * other than -1.
	 */
	private void assertInListView(TTNativeElement elm) throws Exception {
		final AbsListView listView = (AbsListView) this.getView();

		View child = elm.getView();
		while (child != null && child.getParent() != listView)
		{
			if (child.getParent() instanceof View)
			{
				child = (View) child.getParent();
			}
			else
			{
				child = null;
			}
		}

		if (child == null 
				|| listView.getPositionForView(child) == -1)
		{
			throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound");
		}

	}
}
