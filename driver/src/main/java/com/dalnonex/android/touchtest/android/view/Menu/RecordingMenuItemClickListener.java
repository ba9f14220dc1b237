/*
 * Wraps a menu item click listener so that, while the recorder is recording, each click is
 * recorded before it is passed on to the wrapped listener.
 */
package com.dalnonex.android.touchtest.android.view.Menu;

import android.view.MenuItem;

import com.dalnonex.android.touchtest.recording.TTRecorder;

public class RecordingMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

    private MenuItem.OnMenuItemClickListener listener;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // With no wrapped listener set, the click is neither recorded nor handled, and false
        // reports it as not consumed.
        if (listener != null) {
            if (TTRecorder.isRecording()) {
                TTRecorder.recordMenuItemSelection(item);
            }
            return listener.onMenuItemClick(item);
        }
        return false;
    }

    public MenuItem.OnMenuItemClickListener getListener() {
        return listener;
    }

    public void setListener(MenuItem.OnMenuItemClickListener listener) {
        this.listener = listener;
    }
}
