/*
 * Keeps track of menu item click listeners set by the app so that the driver can later click a
 * menu item by its title. MenuRecipe hands each listener and item to
 * setOnMenuItemClickListenerWrapper. While recording, the item gets a recording wrapper as its
 * listener; otherwise the pair is stored in a weak map keyed by item. performMenuItemClick
 * searches that map, checks the title against the most recent menu, and runs the matching listener
 * on the UI thread.
 */
package com.dalnonex.android.touchtest.android.view.Menu;

import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;

import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.locator.LocatorStrategy;
import com.dalnonex.android.touchtest.recording.TTRecorder;

import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

public class TTMenuHandler {

	private static TTMenuHandler instance;

	/**
	 * Weak keys let menu items that are no longer referenced drop out of the map. The map is
	 * created together with the instance, so getInstance must be called before it is used.
	 */
	private static WeakHashMap<MenuItem, MenuItem.OnMenuItemClickListener> listenersByItem;

	private TTMenuHandler() {
	}

	/**
	 * Returns the singleton instance.
	 */
	public static TTMenuHandler getInstance() {
		if (instance == null) {
			instance = new TTMenuHandler();
			listenersByItem = new WeakHashMap<MenuItem, MenuItem.OnMenuItemClickListener>();
		}
		return instance;
	}

	public void setOnMenuItemClickListenerWrapper(MenuItem.OnMenuItemClickListener listener, MenuItem item) {

		if (TTRecorder.isRecording()) {
			RecordingMenuItemClickListener menuClickListener = new RecordingMenuItemClickListener();
			menuClickListener.setListener(listener);
			item.setOnMenuItemClickListener(menuClickListener);
		}
		else {
			// Only non-recording registrations are stored, so an item whose listener was set while
			// recording cannot be clicked through performMenuItemClick.
			listenersByItem.put(item, listener);
		}
	}

	public void performMenuItemClick(String title) throws Exception {
		Set<MenuItem> keySet = listenersByItem.keySet();
		Iterator<MenuItem> iterator = keySet.iterator();

		boolean menuFound = false;

		while (iterator.hasNext()) {
			MenuItem item = iterator.next();
			if (item.getTitle().toString().equals(title)) {
				// Look the title up in the most recently created Menu and,
				// for a visible and enabled item, resolve the listener
				// from the weak hash map
				Menu menu = TTAutomation.getMostRecentMenu();

				// For each menu position whose title matches, the map item's listener is run if
				// that map item is visible and enabled; the menu's own item is compared by title
				// only.
				for (int j = 0; j < menu.size(); j++) {
					if (menu.getItem(j).getTitle().toString().equals(title) && item.isVisible()
							&& item.isEnabled()) {
						OnMenuItemClickListener listener2 = listenersByItem.get(item);
						if (null != listener2) {
							runListenerOnUiThread(listener2, item, menu);
							menuFound = true;
						}
					}
				}
			}
		}
		// No title match, no visible and enabled item, or no stored listener all end in the
		// not-found exception, which names the title locator.
		if (!menuFound) {
			throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", LocatorStrategy.MENU_TITLE.getStrategyName() + "="+title);
		}
	}

	// The listener has to be called on the UI thread, so the call is
	// dispatched there; the menu is closed afterwards.
	private void runListenerOnUiThread(final OnMenuItemClickListener listener, final MenuItem item, final Menu menu)
			throws Exception {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				listener.onMenuItemClick(item);
				menu.close();
			}
		};
		TouchTestHelper.runOnUiThread(run);
	}
}
