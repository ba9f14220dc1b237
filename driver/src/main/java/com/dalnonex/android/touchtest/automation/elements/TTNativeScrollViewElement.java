package com.dalnonex.android.touchtest.automation.elements;

import android.util.DisplayMetrics;
import android.widget.ScrollView;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.automation.TTAppActionStatus;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.locator.Locator;

/**
 * ScrollView native element.
 */
public class TTNativeScrollViewElement extends TTNativeElement {
    /**
     * The default scroll step, in dp.
     */
    private static final int defaultScrollOffset = 100;

    /**
     * The step size to use when scrolling the view manually.
     */
    private float scrollStepPixels = defaultScrollOffset;

    /**
     * Constructor.
     *
     * @param view The view for this element.
     * @param isChild If the view for this element is a child of the root view.
     */
    public TTNativeScrollViewElement(ScrollView view, boolean isChild) {
        super(view, isChild);

        // Intialize scrollStepPixels to 100dp, or equivalent DP in pixels for the screen's density
        DisplayMetrics metrics = new DisplayMetrics();
        TTActivityManager.getInstance().getCurrentActivity().getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The step is 100 dp converted to pixels, so a density of 2.0 gives a 200 px step. A
        // current activity must exist when the element is built.
        scrollStepPixels = defaultScrollOffset * metrics.density;
    }

    @Override
    public void scroll(final String scrollLocation) throws Exception {
        // Run on the UI thread
        runOnUiThread(new Runnable() {
            public void run() {
                TTAppActionStatus.setAppActionCompletionStatus(false);
                ScrollView scrollView = (ScrollView) getView();
                // The location is parsed as a float and truncated, so "120.7" scrolls to 120; of a
                // point "x,y" the y is used. The horizontal position is kept.
                int scrollTo = ((int) Float.parseFloat(scrollLocation.substring(scrollLocation.lastIndexOf(',') + 1).trim()));

                scrollView.smoothScrollTo(scrollView.getScrollX(), scrollTo);
                TTAppActionStatus.setAppActionCompletionStatus(true);
            }
        });
    }

    @Override
    public void scrollToVisible(String locatorString, String direction) throws Exception {
    	// A locator written as an object, starting with "{", is reduced to its locator value.
    	// Anything else is used as is.
    	locatorString = locatorString.startsWith("{") ? Locator.parseLocator(locatorString).getLocatorValue() : locatorString;
        ScrollView scrollView = (ScrollView) getView();
        TTAppActionStatus.setAppActionCompletionStatus(false);
        try {
            // First- Just try to find the element without scrolling.
            TTNativeElement element = TTAutomationTaskHandler.findElementWithWait(locatorString, 1, 1,
                    false, true);
            assertElementAccessible(element, locatorString);
        } catch (TouchTestDriverException ex) {
            // Element wasn't found...2nd- scroll to the top if needed then scroll through
            // the scrollview looking for locatorString.
            if (ex.getMessageID() == "TouchTestDriverException.ElementNotFound" ||
                ex.getMessageID() == "TouchTestDriverException.ElementNotVisible") {
                // When scrolling from the top (or no direction is given), scroll to the top of the scroll view first
                if ("scrollFromTop".equals(direction) || direction == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TTLog.log("Scrolling to top");
                            scrollView.smoothScrollTo(0, 0);
                        }
                    });
                    // A null direction behaves like scrollFromTop. After the reset to the top, the
                    // search always runs downward. Any other direction skips the reset and is
                    // passed on unchanged.
                    direction = "scrollDown";
                }

                // Search for the element by scrolling until it is found
                scrollUntilFound(locatorString, direction, 0, true);
            } else {
                // Only not-found and not-visible errors start a scroll search. Other driver errors
                // propagate.
                throw ex;
            }
        } finally {
            // Completion is reported whether the element was found, the search gave up or another
            // error is rethrown.
            TTAppActionStatus.setAppActionCompletionStatus(true);
        }
    }

    /**
     * Helper to scroll the ScrollView until a specific view with locatorString is found.
     *
     * @param locatorString The view to scroll to.
     * @param direction this is either "scrollUp" or "scrollDown"
     * @param scrollOffset The scroll offset so far. The first time it's called it should be 0, then
     *                     + scrollStepPixels for each subsequent call.
     * @param firstTry Whether to look for the element before scrolling.
     * @throws Exception When the view was not found
     */
    private void scrollUntilFound(final String locatorString, String direction,
            final float scrollOffset, boolean firstTry) throws Exception {
        final ScrollView scrollView = (ScrollView) getView();
        if (firstTry) {
            try {
                // Check to see if you can find the element you're looking for
                TTNativeElement element = TTAutomationTaskHandler.findElementWithWait(
                        locatorString, 1, 1, false, true);
                assertElementAccessible(element, locatorString);
                if (element != null) { return; }
            } catch (TouchTestDriverException ex) {
                // defensive, and empty on purpose, ele didn't exist. Keep scrolling
            }
        }

        // Didn't find it, scroll the view and keep looking
        float newOffset;
        if ("scrollDown".equals(direction)) {
            int maxScrollDown = getContentHeight(scrollView);
            // Scrolling down advances from the accumulated scrollOffset rather than the live
            // scroll position, capped at the content height so the last step may be shorter. With
            // a 200 px step and 900 px of content, the targets are 200, 400, 600, 800 and then
            // 900.
            newOffset = Math.min(scrollOffset + scrollStepPixels, maxScrollDown); // account for last step being smaller
        } else { // scroll up
            // Scrolling up steps back from the current scrollY and stops at 0.
            newOffset = Math.max(scrollView.getScrollY() - scrollStepPixels, 0);
        }

        final float offset = newOffset;
        runOnUiThread(new Runnable() {
            @Override public void run() {
                scrollView.smoothScrollTo(0, (int) offset);
            }
        });

        // Element wasn't found. scroll and try again
        try {
            // Check to see if you can find the element you're looking for
            TTNativeElement element = TTAutomationTaskHandler.findElementWithWait(
                    locatorString, 1, 1, false, true);
            assertElementAccessible(element, locatorString);
        } catch (TouchTestDriverException ex) {
            if (ex.getMessageID() == "TouchTestDriverException.ElementNotFound" ||
                    ex.getMessageID() == "TouchTestDriverException.ElementNotVisible") {
                // We've hit the bottom of the list, and not found the element yet. Give up.
                int contentHeight = getContentHeight(scrollView);
                // The bottom test uses the offset from before this step plus the viewport height.
                // With a 600 px view and 900 px of content, the search gives up once a search
                // fails at scrollOffset 300 or more.
                if ("scrollDown".equals(direction) && scrollOffset + scrollView.getHeight() >= contentHeight) {
                    throw new TouchTestDriverException("'" + locatorString +
                        "' not found using " + direction);
                } else if (!"scrollDown".equals(direction) && scrollView.getScrollY() == 0) {
                    // We've hit the top of the list and not found the element yet. again give up.
                    throw new TouchTestDriverException("'" + locatorString +
                        "' not found using " + direction);
                }
                // If we haven't hit the bottom(top) of the list yet, scroll again
                scrollUntilFound(locatorString, direction, scrollOffset + scrollStepPixels, false);
            } else {
                throw ex;
            }
        }
    }

    private int getContentHeight(ScrollView sv) {
        // The measured height of the first child is taken as the scrollable content height. With
        // no child, the viewport height is used, so a downward search ends after the first failed
        // step.
        return sv.getChildCount() > 0? sv.getChildAt(0).getMeasuredHeight(): sv.getHeight();
    }

    /**
     * Asserts if a TTNativeElement is accessible, if not assumes that the element isn't in the view tree
     *
     * @param element The element to test if it's accessible or not.
     * @throws Exception if it's not accessible.
     */
    private void assertElementAccessible(TTNativeElement element, String locatorString) throws
            Exception {
        // Any inaccessible element is reported as ElementNotFound, so the scroll loops treat it as
        // "keep scrolling" rather than as a hard error.
        if (!element.isAccessible(locatorString, true)) {
            throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound");
        }
    }
}
