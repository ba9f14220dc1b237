/*
 * Moves a map view to a new center and then zooms it to a new span, taking both as comma-separated
 * latitude,longitude strings in degrees. The action status is false from the start until the zoom
 * has been issued.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.dalnonex.android.touchtest.automation.TTAppActionStatus;

public class TTNativeMapViewElement extends TTNativeElement {

    protected TTNativeMapViewElement(final View view) {
        super(view);
    }
    
    @Override
    public void setMapRegion(final String center, final String span) throws Exception {
        // Cleared first so anything waiting on the action status blocks until the animation
        // callback sets it back to true.
        TTAppActionStatus.setAppActionCompletionStatus(false);
        final MapView mapView = (MapView) this.getView();
        // For a center of "40.5,-73.25", the GeoPoint gets 40500000 and -73250000.
        String[] coordinates = center.split(",");
        // Degrees are converted to the microdegrees used by GeoPoint
        int latitude = (int) (Float.valueOf(coordinates[0]) * 1E6f);
        int longitude = (int) (Float.valueOf(coordinates[1]) * 1E6f);
        // The zoom is done in the callback passed to animateTo, so it follows the move.
        mapView.getController().animateTo(new GeoPoint(latitude, longitude), new Runnable() {

            @Override
            public void run() {
                String[] spans = span.split(",");
                int latitudeSpan = (int) (Float.valueOf(spans[0]) * 1E6f);
                int longitudeSpan = (int) (Float.valueOf(spans[1]) * 1E6f);
                mapView.getController().zoomToSpan(latitudeSpan, longitudeSpan);

                TTAppActionStatus.setAppActionCompletionStatus(true);
            }
        });
    }
}
