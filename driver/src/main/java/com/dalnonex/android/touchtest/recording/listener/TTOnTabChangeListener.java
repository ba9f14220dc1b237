package com.dalnonex.android.touchtest.recording.listener;

import android.view.View;
import android.widget.TabHost;

import com.dalnonex.android.touchtest.recording.TTRecorder;

import java.lang.ref.WeakReference;

/**
 * Records tab changes as taps and forwards them, except for tab hosts registered with TTRecorder.
 */
public final class TTOnTabChangeListener implements TabHost.OnTabChangeListener {
	 
	private TabHost m_tabHost;
	private TabHost.OnTabChangeListener m_inner;
	
	public TTOnTabChangeListener (TabHost tabHost, TabHost.OnTabChangeListener inner) {
		m_tabHost = tabHost;
	    m_inner = inner;
	}

	/**
	 * Called when the current tab has been changed
	 */
	public void onTabChanged(String tabId) {
		boolean bFound = false;
		
		// The lock is held only while scanning; cleared weak references are skipped.
		synchronized (TTRecorder.s_tabHostElementLock) {
			
			
			if (TTRecorder.s_tabHostElements.size() > 0) {
	
				for (WeakReference<TabHost> tabHostElement : TTRecorder.s_tabHostElements) {
					final TabHost tabHost = tabHostElement.get();
					if (tabHost != null) {
						if (tabHost == m_tabHost) {
							bFound = true;
							break;
						}
					}
				}
			}
		}
		
		// A registered host returns here without recording or calling m_inner.
		if (bFound) {
			//The change was made on a registered tab host - we should NOT record or forward it
			return;
		}

		//We will RECORD this as a tap because the change has originated from the tab.
		View tabView = m_tabHost.getCurrentTabView();
		// The tab view is read after the change, so the tap is recorded on the newly selected tab.
		TTRecorder.recordTapWithOptions(tabView, null);

		// Not null-checked, so m_inner must be non-null for unregistered hosts.
		m_inner.onTabChanged(tabId);			

	}

}
