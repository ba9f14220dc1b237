package com.dalnonex.android.touchtest.automation.elements;

import android.widget.ScrollView;

import com.dalnonex.android.touchtest.automation.TTAppActionStatus;

//======================================================================================================================
//
//		Native Android Automation Scroll View Element.
//

public class TTNativeScrollViewElement extends TTNativeElement {
	
	public TTNativeScrollViewElement(ScrollView view) {
		super(view);
	}

	@Override
	public void scroll(final String offset) throws Exception {
		
		runOnUiThread(new Runnable() {
			
			public void run() {

				//	Mark the app action as in progress while scrolling to the given vertical offset.

				TTAppActionStatus.setAppActionCompletionStatus(false);
				
				((ScrollView)getView()).smoothScrollTo(getView().getScrollX(), (int)Float.parseFloat(offset));

				// Set back to true right after the smooth scroll starts, not when it ends.
				TTAppActionStatus.setAppActionCompletionStatus(true);
			}});
	}
}
