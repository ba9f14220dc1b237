/*
 * Stand-in for the version 1 maps add-on library (com.google.android.maps): a view group that
 * keeps a centre and a span in microdegrees; it draws no tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.view.ViewGroup;

public class MapView extends ViewGroup {
  private final MapController controller = new MapController(this);
  private GeoPoint mapCenter = new GeoPoint(0, 0);
  private int latitudeSpan = 180000000;
  private int longitudeSpan = 360000000;

  public MapView(Context context, String apiKey) {
    super(context);
  }

  public MapController getController() {
    return controller;
  }

  public GeoPoint getMapCenter() {
    return mapCenter;
  }

  public int getLatitudeSpan() {
    return latitudeSpan;
  }

  public int getLongitudeSpan() {
    return longitudeSpan;
  }

  void setMapCenter(GeoPoint point) {
    mapCenter = point;
    invalidate();
  }

  void setSpan(int latSpanE6, int lonSpanE6) {
    latitudeSpan = latSpanE6;
    longitudeSpan = lonSpanE6;
    invalidate();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Children (overlays) cover the whole map.
    for (int i = 0; i < getChildCount(); i++) {
      getChildAt(i).layout(0, 0, r - l, b - t);
    }
  }
}
