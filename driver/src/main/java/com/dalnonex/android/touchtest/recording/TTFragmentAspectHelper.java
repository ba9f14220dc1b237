/*
 * Records a list-item click with TTRecorder as a tap on the clicked row view, passing no options.
 */
package com.dalnonex.android.touchtest.recording;

import android.view.View;
import android.widget.ListView;

public final class TTFragmentAspectHelper {

    public void beforeListItemClick(ListView l, View v, int position, long id) {
        TTRecorder.recordTapWithOptions(v, null);
    }
}
