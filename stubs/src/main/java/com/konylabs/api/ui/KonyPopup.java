/*
 * Stand-in for the cross-platform app framework's popup (com.konylabs.api.ui): a PopupWindow that
 * its forms show with showAtLocation.
 */
package com.konylabs.api.ui;

import android.view.View;
import android.widget.PopupWindow;

public class KonyPopup extends PopupWindow {

  public KonyPopup(View contentView, int width, int height) {
    super(contentView, width, height);
  }
}
