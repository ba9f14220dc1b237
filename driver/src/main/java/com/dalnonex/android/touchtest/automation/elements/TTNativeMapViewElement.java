/*
 * Moves a native MapView to a region given as "lat,lon" center and span strings in degrees. It
 * converts them to microdegrees, animates to the center, then zooms to the span, keeping the
 * shared completion flag false until the zoom is issued.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.dalnonex.android.touchtest.automation.TTAppActionStatus;

public class TTNativeMapViewElement extends TTNativeElement {

    protected TTNativeMapViewElement(View view, boolean mainWindowChild) {
        super(view, mainWindowChild);

    }

    @Override
    public void setMapRegion(final String center, final String span) throws Exception {

        TTAppActionStatus.setAppActionCompletionStatus(false);
        final MapView mapView = (MapView) TTNativeMapViewElement.this.getView();

        String[] ll = center.split(",");

        // GeoPoint takes microdegrees
        int lat = (int) (Float.valueOf(ll[0]) * 1E6F);
        // Example: center "37.5,-122.5" yields lat 37500000 and lon -122500000; a center without a
        // comma throws ArrayIndexOutOfBoundsException here.
        int lon = (int) (Float.valueOf(ll[1]) * 1E6F);

        mapView.getController().animateTo(new GeoPoint(lat, lon), new Runnable() {
            @Override
            public void run() {

                String[] ll = span.split(",");

                int lat = (int) (Float.valueOf(ll[0]) * 1E6F);
                int lon = (int) (Float.valueOf(ll[1]) * 1E6F);

                mapView.getController().zoomToSpan(lat, lon);

                // The flag becomes true only after the pan animation completes and the zoom is
                // requested, so anything polling it waits for both steps.
                TTAppActionStatus.setAppActionCompletionStatus(true);
            }
        });
    }
}
