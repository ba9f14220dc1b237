/*
 * Stand-in for the version 1 maps add-on library (com.google.android.maps): moves and zooms its
 * MapView. There is no animation, so a move completes at once.
 */
package com.google.android.maps;

public final class MapController {
  private final MapView mapView;

  MapController(MapView mapView) {
    this.mapView = mapView;
  }

  /**
   * Centres the map on the point, then runs the callback as the end of the move.
   */
  public void animateTo(GeoPoint point, Runnable runnable) {
    mapView.setMapCenter(point);
    if (runnable != null) {
      runnable.run();
    }
  }

  public void zoomToSpan(int latSpanE6, int lonSpanE6) {
    mapView.setSpan(latSpanE6, lonSpanE6);
  }
}
