package com.dalnonex.android.touchtest.recording.hittest;

import android.view.View;

/**
 * Listener notified when the decor view changes.
 */
public interface DecorViewListener {
    /**
     * Called when the current decor view changed.
     */
    public void decorViewChanged(View v);
}
