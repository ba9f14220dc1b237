package com.dalnonex.android.touchtest.automation.elements;

import android.view.View;
import android.widget.ListView;

import java.util.concurrent.CountDownLatch;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.automation.TTAppActionStatus;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;

public class TTNativeListViewElement extends TTNativeElement {

    protected TTNativeListViewElement(ListView view) {
        super(view);
    }
    
    @Override
    public void scroll(final String offset) throws Exception {
        // Cleared before posting and set true only once the scroll has had time to finish; callers
        // rely on this flag for completion.
        TTAppActionStatus.setAppActionCompletionStatus(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // We need to change status even when script says scroll of 0 
                // but scrolling is ignored in that case by Android.
                getView().postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        // The offset is parsed as a float and truncated toward zero: "12.7"
                        // scrolls 12 px, and "-0.5" becomes 0 and counts as no scroll.
                        int scrollOffset = (int)(Float.parseFloat(offset));
                        if (scrollOffset != 0) {
                            // At least 500 ms, otherwise 1 ms per pixel: an offset of 300 takes
                            // 500 ms, and -1200 takes 1200 ms. Completion is flagged after the
                            // same duration.
                            int duration = Math.max(500, Math.abs(scrollOffset));
                            ((ListView)getView()).smoothScrollBy(scrollOffset, duration);
                            getView().postDelayed(new Runnable() {
                                
                                @Override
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
    
    @Override
    public void scrollToVisible(final String scrollToLocator, String direction) throws Exception {
        final ListView listView = (ListView)getView();
        
        // First check if the element is already visible in the list
        try {
            TTNativeElement scrollToElement = TTAutomationTaskHandler.findElementWithWait(scrollToLocator, 
                    1000L,
                    100L, 
                    false);
            // If the element is already a visible row of this list, return without scrolling.
            checkElementVisible(scrollToElement);
        } catch (TouchTestDriverException e) {
            // Only not-found starts a scroll; any other driver error propagates.
            // checkElementVisible raises the same ID for an element that is not a row of this
            // list.
            if (e.getMessageID() != "TouchTestDriverException.ElementNotFound") {
                throw e;
            }
            
            // Without a direction, scroll down starting from the top
            if ("scrollFromTop".equals(direction) || direction == null) {
                final CountDownLatch scrolledToTop = new CountDownLatch(1);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TTLog.log("Scrolling to top");
                        listView.setSelection(0);
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrolledToTop.countDown();
                            }
                        });
                    }
                });
                scrolledToTop.await();
                // After jumping to the top, the search always proceeds downward. In
                // doScrollToVisible, any direction other than "scrollDown" is treated as upward.
                direction = "scrollDown";
            }
            
            doScrollToVisible(scrollToLocator, direction);
        }
    }

    private void doScrollToVisible(final String scrollToLocator, final String direction) throws Exception {
        
        // get the scroll view
        final ListView listView = (ListView)getView();
        
        // Compute the position one page further in the scroll direction
        int position = -1;
        if ("scrollDown".equals(direction)) {
            // One page is the current child count. With first visible row 10, 8 children and 30
            // items, down gives min(18, 29) = 18 and up gives max(2, 0) = 2.
            position = Math.min(
                    listView.getFirstVisiblePosition() + listView.getChildCount(), 
                    listView.getCount() - 1);
        } else {
            position = Math.max(listView.getFirstVisiblePosition() - listView.getChildCount(), 0);
        }
        
        // scroll to approximate location 
        final int scrollToPosition = position;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                TTAppActionStatus.setAppActionCompletionStatus(false);
                // scroll till visible
                listView.setSelection(scrollToPosition - 1);
                listView.smoothScrollToPosition(scrollToPosition - 1);
                TTAppActionStatus.setAppActionCompletionStatus(true);
            }
        });
        
        // Check if element is located or not
        try {
            TTNativeElement scrollToElement = TTAutomationTaskHandler.findElementWithWait(scrollToLocator, 
                    1000L,
                    100L, 
                    false);
            // Lets verify that its completely visible otherwise throw not found exception
            checkElementVisible(scrollToElement);
            
        } catch (TouchTestDriverException e) {
            // Each recursive call advances one page until the element is found or the end in that
            // direction is reached, so recursion depth grows with list length divided by page
            // size.
            if (e.getMessageID() == "TouchTestDriverException.ElementNotFound") {
                // element not found, so check if list has reached max ? 
                boolean isListEnd = ("scrollDown".equals(direction) && 
                        (listView.getFirstVisiblePosition() + listView.getChildCount() >= listView.getCount())) ||
                    (!"scrollDown".equals(direction) && listView.getFirstVisiblePosition() == 0);
                if (isListEnd) {
                    throw new TouchTestDriverException("\'" + scrollToLocator + "\'" + " not found using " + direction);
                } else {
                    // list hasn't reached end, so scroll again
                    doScrollToVisible(scrollToLocator, direction);
                }
            } else {
                throw e;
            }
        }
        
    }

    private void checkElementVisible(TTNativeElement scrollToElement) throws Exception {
        
        final ListView listView = (ListView)getView();
        
        // Now lets get the element and check if it is a child of the list.
        View view = scrollToElement.getView();
        // Walk up until the ancestor whose parent is the list, which is the row view. A non-View
        // parent means the top of the hierarchy was reached and ends with null.
        while (view != null && view.getParent() != listView) {
            // check parent whether matches list.
            if (view.getParent() instanceof View) {
                view = (View) view.getParent();
            } else {
                // Reached the top of the hierarchy without finding the list
                view = null;
            }
        }
        
        // Now check if view is a direct descendant of ListView
        if (view == null || listView.getPositionForView(view) == -1) {
            // Not in list, lets throw an exception.
            throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound");
        }
    }
}
