/*
 * Exposes a RatingBar to automation. Its value is the rating as a float string, and setSlider
 * parses a float and sets the rating on the UI thread.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.widget.RatingBar;

import com.dalnonex.android.touchtest.automation.TTAutomation;

public class TTNativeRatingBarElement extends TTNativeElement {

	protected TTNativeRatingBarElement(RatingBar view, boolean isMainWindowChild) {
		super(view, isMainWindowChild);
	}

	@Override
	public String getValue() {

		RatingBar ratingBar = (RatingBar)getView();
		
		return Float.toString(ratingBar.getRating());
	}
	
	@Override
	public void setSlider(String value) throws Exception {

		final RatingBar ratingBar = (RatingBar)getView();

		// The bar is registered as automated only while the rating change runs. The finally block
		// unregisters it even if the UI-thread call throws.
		TTAutomation.addAutomatedView(ratingBar);
		
		try {
			runOnUiThread(new Runnable() {
				
				public void run() {
	
					ratingBar.setRating(Float.parseFloat(value));
				}});
		}
		finally {
			TTAutomation.removeAutomatedView(ratingBar);
		}
	}
}
