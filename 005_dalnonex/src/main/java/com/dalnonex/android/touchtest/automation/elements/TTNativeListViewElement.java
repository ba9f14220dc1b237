package com.dalnonex.android.touchtest.automation.elements;

import android.view.View;
import android.widget.ListView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.automation.TTAppActionStatus;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;

//======================================================================================================================
//
//		Native Android Automation List View Element.
//

public class TTNativeListViewElement extends TTNativeElement {
	
	protected TTNativeListViewElement(ListView view) {
		super(view);
	}

	@Override
	public void scroll(final String offset) throws Exception {
		
		// The offset is parsed as a float and then truncated: "120.7" scrolls 120
		// pixels, and "-0.5" becomes 0 and completes at once.
		final int offsetDelta = (int)Float.parseFloat(offset);

		//	The app agent thread will wait for this to be set back to true
		//	before indicating to TouchTest that the action is complete.

		TTAppActionStatus.setAppActionCompletionStatus(false);

		//	Delay the scroll by half a second.
		
		runOnUiThread(new Runnable() {
			
			public void run() {
				
				getView().postDelayed(new Runnable() {

					public void run() {

						if (offsetDelta != 0) {
							
							//	Ensure that there is a least 500ms duration.
							
							int duration = Math.max(500, (offsetDelta > 0) ? offsetDelta : -offsetDelta);
							
							((ListView)getView()).smoothScrollBy(offsetDelta, duration);
							
							//	Assume that the scroll has completed
							//	by the specified duration.
							
							getView().postDelayed(new Runnable() {
								public void run() {
									
									//	Indicate to the app agent thread that the action has completed.
									TTAppActionStatus.setAppActionCompletionStatus(true);
								}
							}, duration);
						}
						else
						{
							//	Indicate to the app agent thread that the action has completed.

							TTAppActionStatus.setAppActionCompletionStatus(true);
						}
					}
				}, 500);
			}});
	}
	
	@Override
	public void scrollToVisible(final String scrollToLocator, final String direction) throws Exception {
		
		//	Try to find the element specified by the scroll to locator.
		//	Try to find the element in direction "direction".
		
		final ListView listView = (ListView)getView();

		TTNativeElement scrollTo;
		
		try {
			// If the element is found and sits inside this list, nothing is scrolled.
			scrollTo = TTAutomationTaskHandler.findElementWithWait(scrollToLocator, 1000, 100);
			
			//	Ensure that the table view cell just returned is visible.
			checkElementVisible(scrollTo);
		}
		catch (TouchTestDriverException t) {
			
			// Only not-found failures lead to scrolling. Any other driver exception propagates.
			if (t.getMessageID() != "TouchTestDriverException.ElementNotFound") {
				
				//	We got an exeception other than not found - most probably an internal error. Re-throw.
				throw t;
			}
			else {
				
				// A null direction is treated as scrollFromTop: jump to the first row, then search
				// downward.
				if ("scrollFromTop".equals(direction) || direction == null) {

					runOnUiThread(new Runnable() {

						public void run() {

							TTLog.log("Scrolling to top");
							listView.setSelection(0);
						}});
					
					//	Let the follow-on code know that we changed the direction to "scrollDown".
					
					doScrollToVisible(scrollToLocator, "scrollDown");
					return;
				}
				
				doScrollToVisible(scrollToLocator, direction);
			}
		}
	}
	
	/**
	 * Moves about one screenful in the given direction and searches again, recursing until found
	 * or an end of the list is reached. Any direction other than "scrollDown" moves upward.
	 */
	private void doScrollToVisible(final String scrollToLocator, final String direction) throws Exception {
		
		final int position;
		final ListView listView = (ListView)getView();

		if ("scrollDown".equals(direction)) {

			//	Do not go past the end of the list view.

			position = Math.min(listView.getFirstVisiblePosition() + listView.getChildCount(), listView.getCount() - 1);
		}
		else {
			
			//	Do not go past the start of the list view.
			
			position = Math.max(listView.getFirstVisiblePosition() - listView.getChildCount(), 0);
		}
		
		runOnUiThread(new Runnable() {

			public void run() {
				//	The test app agent thread will wait for this to be set back to true
				//	before indicating to TouchTest that the action is complete.

				TTAppActionStatus.setAppActionCompletionStatus(false);

				listView.setSelection(position - 1);
				listView.smoothScrollToPosition(position - 1);

				//	Indicate to the test app agent thread that the action has completed.

				TTAppActionStatus.setAppActionCompletionStatus(true);
			}});

		//	Now try to find the element again.

		TTNativeElement scrollTo;
		
		try {
			scrollTo = TTAutomationTaskHandler.findElementWithWait(scrollToLocator, 1000, 100);
			
			//	Ensure that the table view cell just returned is visible.
			checkElementVisible(scrollTo);
		}
		catch (TouchTestDriverException t) {
			
			if (t.getMessageID() != "TouchTestDriverException.ElementNotFound") {
				// We got an exeception other than not found - most probably an internal error. Re-throw.
				throw t;
			}
			else {
				
				//	Check to see if we have reached the end of the scroll view.
				//	If so then we've tried to find the element with no success
				//	so throw not found.
				
				if ("scrollDown".equals(direction)) {
					
					// The last row is on screen, so there is nowhere further down to look.
					if (listView.getFirstVisiblePosition() + listView.getChildCount() >= listView.getCount()) {
					
						throw new TouchTestDriverException("'" + scrollToLocator + "' not found using " + direction);						
					}
				}
				else if ("scrollUp".equals(direction)) {
					
					if (listView.getFirstVisiblePosition() == 0) {
						
						throw new TouchTestDriverException("'" + scrollToLocator + "' not found using " + direction);						
					}
				}
				
				// Each retry adds one stack frame per screenful scrolled.
				doScrollToVisible(scrollToLocator, direction);
			}
		}
	}
	
	/**
	 * Throws the same not-found message ID as a missing element, so callers treat a match outside
	 * the list like no match.
	 */
	private void checkElementVisible(TTNativeElement scrollTo) throws Exception {
		
		//	This is not a great check. The view hierarchy is very transient during scrolling - i.e. views are
		//	recycled with new values so can shift between different cells.
		
		//	This heuristic is to make sure this element is in the listview by walking up the parent hierarchy
		//	till it is found (or not). If it is found, we query the listView to make sure this view is a
		//	child of it - with a valid position.

		ListView listView = (ListView)getView();
		
		View viewInList = scrollTo.getView();
		
		// Walks up to the list's direct child. A parent that is not a View, such as the view root,
		// ends the walk with null.
		while (viewInList != null && viewInList.getParent() != listView) {
			
			if (viewInList.getParent() instanceof View) {

				viewInList = (View)viewInList.getParent();
			}
			else {
				
				viewInList = null;
			}
		}
		
		// getPositionForView returns -1 for a view not currently bound to an item of this list.
		if (viewInList == null || listView.getPositionForView(viewInList) == -1) {
			
			throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound");
		}
	}
}
