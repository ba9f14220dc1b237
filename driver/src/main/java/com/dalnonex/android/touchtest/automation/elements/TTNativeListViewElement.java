package com.dalnonex.android.touchtest.automation.elements;

import android.view.View;
import android.widget.AbsListView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.automation.TTAppActionStatus;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.locator.Locator;

import java.util.concurrent.CountDownLatch;

/**
 * Provides support for interacting with List views.
 */
public class TTNativeListViewElement extends TTNativeElement {

	protected TTNativeListViewElement(AbsListView view, boolean inMainWindow) { 
		super(view, inMainWindow);
	}
	
	/**
	 * Scrolls the list the specified number of pixels.
	 * @param text - the offset
	 */
	@Override
	public void scroll(final String text) throws Exception {
		String textVal = text;
		//If the text is a point just work with the y value
		if (textVal != null && textVal.contains(",") && textVal.split(",").length == 2) {
			textVal = textVal.split(",")[1];
		}
		
		// Fractions are truncated, so "12.7" scrolls 12 px.
		final int pixels = (int) Float.parseFloat(textVal);
		TTAppActionStatus.setAppActionCompletionStatus(false);
		runOnUiThread(new Runnable() {
			public void run() {
				getView().postDelayed(new Runnable() {
					
					public void run() {
						if (pixels != 0 ) {
							// The duration is at least 500 ms, otherwise 1 ms per pixel. For
							// example, 200 px takes 500 ms and 1200 px takes 1200 ms.
							int duration = Math.max(500, Math.abs(pixels));
							((AbsListView)getView()).smoothScrollBy(pixels, duration);
							getView().postDelayed(new Runnable() {
								
								public void run() {
									TTAppActionStatus.setAppActionCompletionStatus(true);
									
								}
							}, duration);
						} else {
							TTAppActionStatus.setAppActionCompletionStatus(true);
						}
						
					}
				}, 500);
			}
		});
	}
	
	/**
	 * A locator starting with "{" is parsed first. If the element is already a child of this list,
	 * nothing scrolls. A null, empty or "scrollFromTop" start jumps to the top and then scrolls
	 * down.
	 */
	@Override
	public void scrollToVisible(String element, String startPosition) throws Exception {
		String locator;
		if (element.startsWith("{")) { // simple locator
			locator = Locator.parseLocator(element).getLocatorValue();
		} else {
			locator = element;
		}
		
		AbsListView absList = (AbsListView) getView();

		
		// Try to get element. If it exists, it might be off-screen, so we need
		// to be sure that it is a child in this list
		try { 
			TTNativeElement el = TTAutomationTaskHandler.findElementWithoutWait(locator, false);
			requireElementInList(el);

			return; // we can now exit from this
			
		} catch (TouchTestDriverException ex) {
			// Only not-found and not-visible lead to scrolling. Any other driver error is
			// rethrown.
			if (ex.getMessageID() == "TouchTestDriverException.ElementNotFound" || ex.getMessageID() == "TouchTestDriverException.ElementNotVisible") {
				// If requirement fails because the element is not visible, go on
			} else {
				throw ex;
			}
		}

		if(("scrollFromTop".equals(startPosition)) || (startPosition == null) || (startPosition.isEmpty())){
			final CountDownLatch scrolledToTop = new CountDownLatch(1);
            runOnUiThread(new Runnable() {

				public void run() {
					TTLog.log("Scrolling to top");
					TTAppActionStatus.setAppActionCompletionStatus(false);
					absList.setSelection(0);
					absList.smoothScrollToPosition(0);
					TTAppActionStatus.setAppActionCompletionStatus(true);
					// Runs once the list is laid out at the top.
					absList.post(new Runnable() {
						public void run() {
							scrolledToTop.countDown();
						}
					});
				}
			});
			scrolledToTop.await();
			startPosition = "scrollDown"; 
		}
		
		
		scrollUntilFound(locator, startPosition, true);
	}
	
	/**
	 * Strategy:
	 *   - Scroll one screen up or down (depending on arguments)
	 *   - If a match is found, return
	 *   - If no match is found, recurse
	 * @throws Exception
	 */
	private void scrollUntilFound(String locator, String direction, boolean checkFirst) throws Exception {
		
    	// Recursive calls pass false, because the caller checked right after its own move.
    	if(checkFirst){ 
			try {
    			TTNativeElement tStartEl = TTAutomationTaskHandler.findElementWithoutWait(locator, false);
    			requireElementInList(tStartEl);
    			// if the previous call passes, the element is a child of the list and it exists and is visible on screen
    			if (tStartEl != null) {
    				return;
    			}
    		} catch (final TouchTestDriverException ex) { 
			}	
		 }
		
		int deltaOffset = 0;	// the position in the list to move to
		AbsListView absList = (AbsListView) getView();

		if ("scrollDown".equals(direction)) {
			// This moves one screenful. For example, with first visible 10, 8 children and 50
			// items, down goes to 18 (capped at 49) and up goes to 2 (floored at 0).
			deltaOffset = Math.min(absList.getFirstVisiblePosition() + absList.getChildCount(), absList.getCount() - 1);
		} else {
			deltaOffset = Math.max(absList.getFirstVisiblePosition() - absList.getChildCount(), 0);
		}
		
		final int offset = deltaOffset;

        runOnUiThread(new Runnable() {
			public void run() {
				absList.setSelection(offset);
			}
		});
				
		// Try to get element. If it exists, it might be off-screen, so we need
		// to be sure that it is a child in this list
		try { 
			TTNativeElement el = TTAutomationTaskHandler.findElementWithoutWait(locator, false);
			requireElementInList(el);
		} catch (TouchTestDriverException ex) {
			// The search ends with an exception at the last item going down or at position 0 going
			// up. A match that is found but not visible returns without more scrolling.
			if (ex.getMessageID() == "TouchTestDriverException.ElementNotFound") {
				// Checking if this screen is the top of bottom of the list
				if (("scrollDown".equals(direction))
						&& (absList.getFirstVisiblePosition()
								+ absList.getChildCount() >= absList.getCount())) {
					throw new TouchTestDriverException("'" + locator + "' not found using " + direction);
				}
				

				if ((!"scrollDown".equals(direction))
						&& (absList.getFirstVisiblePosition() == 0)) {
					throw new TouchTestDriverException("'" + locator + "' not found using " + direction);

				}

				// Call recursively until the item is found
				scrollUntilFound(locator, direction, false);
			} else if (ex.getMessageID() == "TouchTestDriverException.ElementNotVisible") {
				// If it is not visible, it might still be possible to scroll to it
			} else {
				throw ex;
			}
		}
	}
	
	/**
	 * Walks up the parents until reaching a direct child of this list. That child must also have a
	 * list position, otherwise ElementNotFound is thrown.
	 */
	private void requireElementInList(TTNativeElement element) throws Exception {
		AbsListView absList = (AbsListView) getView();

		View itemView = element.getView();
		while (true) {
			if (itemView == null) {
				break;
			}
			
			if (itemView.getParent() == absList) {
				break;
			}
			
			if (itemView.getParent() instanceof View) {
				itemView = (View) itemView.getParent();
			} else {
				itemView = null;
			}
		}
		
		if ((itemView == null) || (absList.getPositionForView(itemView) == -1)) {
			throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound");
		}
	}
}
