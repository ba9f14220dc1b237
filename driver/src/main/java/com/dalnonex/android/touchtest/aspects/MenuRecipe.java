/*
 * Captures menu item click listeners that the app sets during a started test session. Each
 * listener and its item are passed to TTMenuHandler, which either wraps the listener for recording
 * or stores it so the item can be clicked by title.
 */
package com.dalnonex.android.touchtest.aspects;

import android.view.MenuItem;

import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.android.view.Menu.TTMenuHandler;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class MenuRecipe {

	/*
	 * Advises the Menu mechanism, so we can capture the MenuItems which were
	 * created, and implement menu clicking by items.
	 */

	@After("call(* android.view.MenuItem.setOnMenuItemClickListener(..)) && args(menuItemClickListener) && (!within(com.dalnonex.android.touchtest.aspects.MenuRecipe) && !within(com.dalnonex.android.touchtest..*))")
	public void afterSetOnMenuItemClickListener(
			MenuItem.OnMenuItemClickListener menuItemClickListener, JoinPoint joinPoint) {
		// Calls made outside a started session, or from the driver's own packages (which the
		// pointcut excludes), are ignored, so listeners set before the session starts are never
		// captured.
		if (TouchTestDriver.getInstance().isSessionStarted()) {
			if (joinPoint.getTarget() instanceof MenuItem) {
				if (joinPoint.getArgs().length > 0) {
					MenuItem menuItem = (MenuItem) joinPoint.getTarget();
					TTMenuHandler.getInstance().setOnMenuItemClickListenerWrapper(menuItemClickListener, menuItem);
				}
			}
		}
	}

}
