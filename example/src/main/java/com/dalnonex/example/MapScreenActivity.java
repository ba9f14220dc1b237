package com.dalnonex.example;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.maps.MapView;

/** A screen showing a map (the version 1 maps add-on's MapView). */
public class MapScreenActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    MapView map = new MapView(this, "example-api-key");
    map.setId(R.id.map);
    map.setClickable(true);
    setContentView(map);
  }
}
