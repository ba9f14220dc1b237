package com.dalnonex.example;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * A hybrid screen: a web view holding the app's local page (res/raw/page.html: a text field, a
 * button that greets the name in the field, and a select).
 */
public class WebActivity extends Activity {

  public static final String PAGE_URL = "file:///android_res/raw/page.html";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.web);

    WebView page = (WebView) findViewById(R.id.page);
    page.loadUrl(PAGE_URL);
  }
}
