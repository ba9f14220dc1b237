package com.dalnonex.android.touchtest.recording;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.dalnonex.lib.json.JsonParser;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTDevice;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTR;
import com.dalnonex.android.touchtest.TTScreenShot;
import com.dalnonex.android.touchtest.TTXmlResourceParser;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.automation.elements.TTNativeFragmentElement;
import com.dalnonex.android.touchtest.automation.elements.TTNativeWebViewElement;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.locator.LocatorSpec;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder;
import com.dalnonex.android.touchtest.recording.listener.widget.AbsListView.TTOnScrollListener;
import com.dalnonex.android.touchtest.taskhandler.TTDataTransporter;
import com.dalnonex.android.touchtest.taskhandler.TTViewChange;
import com.dalnonex.android.touchtest.taskhandler.Task;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocator;
import com.dalnonex.android.utils.RecursiveViewIterator;
import com.dalnonex.android.utils.TTViewChangeListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * TTRecorder is a singleton which provides methods to record actions and add them to
 * collection in a format compatible with TouchTest Device.
 */
public final class TTRecorder {
	/** This list holds all the weak references of the TabHost objects that can be recorded for the activity. */
	public static List<WeakReference<TabHost>> s_tabHostElements = new ArrayList<>();
	/** Lock for TabHost elements list */
	public static final Object s_tabHostElementLock = new Object();

	/** This map will hold all the fragment views with key as the hashcode of view object. */
	public static Map<Integer, TTNativeFragmentElement> s_fragmentViews = new HashMap<>();
	/** Lock for Fragment views map */
	public static final Object s_fragmentViewLock = new Object();

	/**
	 * Built during class initialisation, before the static fields declared below it. The
	 * constructor must not rely on those fields.
	 */
	private static TTRecorder instance = new TTRecorder();

	private static final Object recordingLock = new Object();

	private static final String buttonClassName = "Button";
	private static final String widgetPackagePrefix = "android.widget.";
	private static final String stringResourceType = "string";
	private static final String idResourceType = "id";

	// Locator name/value prefixes
	private static final String textEndsWithPrefix = "textEndsWith=";
	private static final String textPrefix = "text=";
	private static final String textStartsWithPrefix = "textStartsWith=";

	// Automation actions
	private static final String waitForViewChangeAction = "waitForViewChange"; //$NON-NLS-1$
	private static final String waitForVerifyScreenshotDelayAction = "waitForVerifyScreenshotDelay"; //$NON-NLS-1$

	/**
	 * Maximum length of text used in built text locators.
	 */
	private static final int maxLocatorTextLength = 80;
	/**
	 * Milliseconds within which a tap or a second return after a keyboardReturn counts as a
	 * duplicate.
	 */
	private static final long keyboardReturnDuplicateWindow = 600;
	/**
	 * Used both as the ancestor limit for XPATH_ID and as the Button index threshold for
	 * CLASSNAME.
	 */
	private static final int maxParentDepth = 5;

	private static boolean recording = false;
	private static boolean didRecordAction = false;
	private static boolean autoCaptureScreenshot = false;
	static long autoCaptureDelay = 300;

	private static Collection<TTRecordedAction> recordedActions;
	private static TTRecordedAction lastRecordedAction;
	private static TTPendingAction pendingAction;

	static ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1);
	private static ExecutorService executor = Executors.newFixedThreadPool(1);

	/**
	 * Weak keys with unused values, so these act as sets that drop collected widgets.
	 */
	private static Map<Editable, Object> editableElements = new WeakHashMap<Editable, Object>();
	private static Map<EditText, Object> editTextElements = new WeakHashMap<EditText, Object>();
	private static Map<View, Set<Object>> installedListenersByView = new WeakHashMap<>();

	private Collection<String> processedLayouts;
	/**
	 * Keeps a strong reference to the last event seen for each key code, for the identity check in
	 * dispatchKeyEvent.
	 */
	private HashMap<Integer, KeyEvent> lastKeyEvents = new HashMap<>();
	private Collection<ListView> listViews;
	private TTAttachListener attachListener;

	/**
	 * Registered by initializeRecording and removed by stopRecording.
	 */
	private static TTViewChangeListener viewChangeListener = new TTViewChangeListener() {
		@Override
		public void viewChanged() {
			TTRecorder.getInstance().respondToViewChange();
		}
	};

	/**
	 * Gets the installed listener of the given type for a view.
	 * 
	 * @param view
	 * @param type
	 * @return the listener, or null if none of that type is installed
	 */
	public Object getInstalledListenerOfType(View view, Class<?> type) {
		Set<Object> listenerList = getInstalledListeners(view);
		return findListenerOfType(listenerList, type);
	}

	/**
	 * Returns the last action recorded by TouchTest.
	 * 
	 * @return - TTRecordedAction last action recorded
	 */
	public static TTRecordedAction getLastRecordedAction() {
		return lastRecordedAction;
	}

	/**
	 * Method to set the flag didRecordAction when some action is recorded.
	 * 
	 * @param status - true or false
	 */
	public static void setDidRecordAnAction(boolean status) {
		didRecordAction = status;
	}

	/**
	 * Helper method to find the listener of specific type in a list.
	 */
	private Object findListenerOfType(Set<Object> listenerList, Class<?> type) {
		if (listenerList == null) {
			return null;
		}

		for (Object listener : listenerList) {
			if (type.isInstance(listener)) {
				return listener;
			}
		}

		return null;
	}

	/**
	 * Returns the list of listeners installed for a view
	 * 
	 * @param view
	 * @return
	 */
	public Set<Object> getInstalledListeners(View view) {
		return installedListenersByView.get(view);
	}

	/**
	 * This method will add a new listener on the view only if we do have not already assigned a listener of the same
	 * type that we are trying to assign. In order to avoid multiple similar listeners and avoid them being recorded
	 * twice we will keep this check to verify if we do have already assigned our listener on the view or not.
	 * 
	 * @param view
	 * @param listener
	 * @return boolean-true/false
	 */
	public boolean setInstalledListener(View view, Object listener) {
		if ((view == null) || (listener == null)) {
			return false;
		}

		// At most one listener per class is kept per view. findListenerOfType uses isInstance, so
		// an installed subclass instance also blocks a new listener of its superclass type.
		if (installedListenersByView.containsKey(view)) {
			Set<Object> listenerList = getInstalledListeners(view);
			Object l = findListenerOfType(listenerList, listener.getClass());
			if (l == null) {
				listenerList.add(listener);
				return true;
			} else {
				return false;
			}
		} else {
			// Views are weak keys and listeners are weak set members. Entries disappear once
			// either side is collected, and a view whose set has emptied can take a new listener
			// again.
			Set<Object> set = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
			set.add(listener);
			installedListenersByView.put(view, set);
			return true;
		}
	}

	/**
	 * Keeps a weak reference of the TabHost object on which addTab was called.
	 * 
	 * @param tabHost
	 */
	public static void addTabHostElement(TabHost tabHost) {
		TTLog.log("Adding the weak reference of TabHost object on which addTab was called.");
		synchronized (s_tabHostElementLock) {
			WeakReference<TabHost> ref = new WeakReference<>(tabHost);
			s_tabHostElements.add(ref);
		}
	}

	/**
	 * Following the addTabHostElement we need this method to remove the weak reference of TabHost object.
	 * 
	 * @param tabHost
	 */
	public static void removeTabHostElement(TabHost tabHost) {
		TTLog.log("Removing the weak reference of TabHost object on which addTab was called.");
		synchronized (s_tabHostElementLock) {
			// Matches are collected first and removed afterwards, so the list is not modified
			// while it is being iterated.
			ArrayList<WeakReference<TabHost>> referencesToRemove = new ArrayList<>();
			for (WeakReference<TabHost> ref : s_tabHostElements) {
				// This compares identity. Passing null removes every reference whose TabHost has
				// already been collected.
				if (ref.get() == tabHost) {
					referencesToRemove.add(ref);
				}
			}

			for (WeakReference<TabHost> ref : referencesToRemove) {
				s_tabHostElements.remove(ref);
			}
		}
	}

	/**
	 * This will put the Fragment view in map along with the index in dynamic list.
	 * 
	 * @param fragmentView
	 * @param index
	 */
	public static void addFragmentView(View fragmentView, int index) {
		// The map is keyed by hashCode. A second view with the same hash replaces the earlier
		// entry.
		TTNativeFragmentElement fragmentElement = new TTNativeFragmentElement.TTFragmentElementBuilder(fragmentView, true)
				.index(index).build();
		if (fragmentView instanceof ViewGroup) {
			fragmentElement.getChildren();
		}
		TTLog.debug("addFragmentView after ArrayAdapter_getView: the (index, id, text) is ("
					+ index + ", " + fragmentElement.getID() + ", "
					+ fragmentElement.getText() + ") for view " + fragmentView.hashCode());

		synchronized (s_fragmentViewLock) {
			s_fragmentViews.put(fragmentView.hashCode(), fragmentElement);
		}
	}

	/**
	 * Method to find the view in the fragment views and return the index.
	 * @param view
	 * @return
	 */
	private static int getFragmentViewIndex(View view) {
		TTLog.debug("getFragmentViewIndex Looking for view = " + view.hashCode() + ", " + view.getClass().getName());

		TTNativeFragmentElement fragmentElement = findFragmentElement(view);
		if (fragmentElement == null) {
			return -1;
		}

		// Any negative index becomes -1, which buildIndexedLocator takes to mean no fragment
		// index.
		int index = fragmentElement.getIndex();
		if (index < 0) {
			index = -1;
		}

		if (TTLog.s_debug) {
			TTLog.debug("getFragmentViewIndex found = " + fragmentElement.getText() + ", " + index + ", " +
					fragmentElement.getClassName());
		}
		return index;
	}

	/**
	 * Returns the Fragment text for the view present in Fragment UI
	 * 
	 * @param view
	 * @return text for the view (if present else null)
	 */
	private static String getFragmentText(View view) {
		TTLog.debug("getFragmentText Looking for view = " + view.hashCode() + ", " + view.getClass().getName());

		TTNativeFragmentElement fragmentElement = findFragmentElement(view);
		if (fragmentElement == null) {
			return null;
		}

		String text = fragmentElement.getText();
		if (TTLog.s_debug) {
			TTLog.debug("getFragmentText found = " + fragmentElement.hashCode() + ", " + text + ", " +
					fragmentElement.getClassName());
		}
		return text;
	}

	/**
	 * Method to find the TTNativeElement corresponding to a view from fragment views list.
	 * 
	 * @param view
	 * @return {@link TTNativeFragmentElement}
	 */
	private static TTNativeFragmentElement findFragmentElement(View view) {
		// Return if it is empty
		if (s_fragmentViews.isEmpty()) {
			return null;
		}

		TTLog.debug("getFragmentText Looking for view = " + view.hashCode() + ", " + view.getClass().getName());

		// The hash lookup is only a fast path. The equals check rejects an entry that merely
		// shares the hash, and then every fragment element is scanned for one containing the view
		// as a child.
		TTNativeFragmentElement fragmentElement = s_fragmentViews.get(view.hashCode());
		if ((fragmentElement != null) && (fragmentElement.equals(view))) {
			return fragmentElement;
		} else {
			// Then search for the view
			for (int key : s_fragmentViews.keySet()) {
				fragmentElement = s_fragmentViews.get(key);
				if (fragmentElement.hasChild(view)) {
					return fragmentElement;
				}
			}
		}

		// Not found in any of the fragment views
		return null;
	}

	/**
	 * Initializes TTRecorder
	 */
	private TTRecorder() {
		processedLayouts = new ArrayList<String>();

		// The API 11+ listener is loaded by name, so this class holds no direct reference to it.
		// If loading fails, no attach listener is set.
		if (TTDevice.getAPILevel() >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				setTTAttachListener(Class.forName("com.dalnonex.android.touchtest.recording.TTRecorderAttachListener11").asSubclass(TTRecorderAttachListener.class).getConstructor().newInstance());
			} catch (Exception e) {
				TTLog.logInfo("Unable to start the app using TTD", e);
				e.printStackTrace();
			}
		} else {
			setTTAttachListener(new TTRecorderAttachListener());
		}
	}

	public void setTTAttachListener(TTAttachListener listener) {
		attachListener = listener;
	}

	/**
	 * Returns the TTRecorder instance.
	 * 
	 * @return TTRecorder instance.
	 */
	public static TTRecorder getInstance() {
		return instance;
	}

	/**
	 * Set's the recording flag.
	 */
	public static void setIsRecording(boolean isRecording) {
		recording = isRecording;
	}

	/**
	 * Return's the ListViews that have been recorded.
	 *
	 * @return Collection<ListView>
	 * 	List of ListView objects that have been recorded.
	 */
	public Collection<ListView> getListViews() {
		return listViews;
	}

	/**
	 * Adds the ListView to the list of active ListViews.
	 *
	 * @param listView The listView to add to the list of listViews.
	 */
	public void addListView(ListView listView) {
		// Created on first use. The same ListView can be added more than once and is held
		// strongly.
		if (listViews == null) {
			listViews = new ArrayList<ListView>();
		}
		listViews.add(listView);
	}

	/**
	 * Get the recording state
	 *
	 * @return boolean
	 * 		True if recording is enabled, false otherwise.
	 */
	public static boolean isRecording() {
		synchronized (recordingLock) {
			return recording;
		}
	}

	/**
	 * Enables recording, creates an empty actions list and starts the tread for communicating with TouchTest Device.
	 */

	public static void startRecording(Map<String, String> settings, Task task) {
		TTLog.log("Start Recording, isRecording=" + recording); //$NON-NLS-1$

		// A second start while already recording keeps the existing action list. The capture
		// settings are still reapplied, and a new transporter thread is started on every call.
		synchronized (recordingLock) {
			if (!recording) {
				initializeRecording();
			}

			updateRecordingSetting(task);

			// Create the TTDataTransporter from the settings map.
			TTDataTransporter transporter = new TTDataTransporter(settings, "Recording");
			new Thread(transporter).start();
		}
	}

	/*
	 * Initializes the recording lists and listeners.
	 */
	public static void initializeRecording() {
		// Each call starts a new, empty action list, and anything not yet drained is lost.
		recording = true;
		recordedActions = new ArrayList<TTRecordedAction>();
		TTViewChange.getInstance().addListener(viewChangeListener);

		/* Initialize the scrollable view tracking for recording scroll views*/
		TTScrollableViewHelper.getInstance();
	}

	/**
	 * TouchTest test recorder methods.
	 */

	public static void stopRecording() {
		synchronized (recordingLock) {
			if (recording) {
				TTLog.log("Stopping Recording.");
				recording = false;
				TTViewChange.getInstance().removeListener(viewChangeListener);
				if (pendingAction != null) {
					addAction(pendingAction.getAction());
					pendingAction = null;
				}
				// Added through addAction because recording is already false here, and
				// addRecordedAction would drop it.
				addAction(new TTRecordedActionBuilder().setAction("recordingStopped").build());
			}
		}
	}

	/**
	 * Generates waitForViewChange automation task, if an action to be recorded.
	 */
	public void respondToViewChange() {
		if (isRecording() && !TTTouchLocator.isEnabled()) {

			// Adding the action to the recorded actions list
			TTLog.log("View changed during recording");
			TTRecordedAction action = new TTRecordedActionBuilder().setAction("waitForViewChange").build();

			TTLog.log("Recorded action: " + action.toString());
			TTRecorder.addRecordedAction(null, action);
		}
	}

	/**
	 * Method to add action with passed args to recordedActions set.
	 * 
	 * @param recordedAction
	 */
	public static void addAction(TTRecordedAction recordedAction) {
		synchronized (recordingLock) {
			// Wait actions never become lastRecordedAction. The duplicate-return checks therefore
			// always compare against the last real action and its timestamp.
			if (!recordedAction.isWaitAction()) {
				lastRecordedAction = recordedAction;
				lastRecordedAction.setTimestamp(System.currentTimeMillis());
			}
			// This method takes recordingLock, which callers may already hold. The list exists only
			// after initializeRecording has run, so calling this earlier fails on a null list.
			recordedActions.add(recordedAction);
		}
	}

	/**
	 * Method to add action with passed args to recordedActions list.
	 * 
	 * @param source
	 * @param recordedAction
	 */
	public static void addRecordedAction(View source, TTRecordedAction recordedAction) {
		if (TTTouchLocator.isEnabled()) {
			return;
		}
		synchronized (recordingLock) {
			if (recording) {
				// A waitForViewChange is kept only if a real action was recorded since the last
				// one. didRecordAction is set after each accepted action and cleared when a
				// duplicate is rejected, so a view change caused by a dropped duplicate is not
				// recorded either.
				if (recordedAction.getAction().equals(waitForViewChangeAction) && !didRecordAction) {
					return;
				}

				// Type actions are grouped per source view instead of being added at once. Another
				// type from the same view replaces the held one, so only the latest full text
				// survives. A type from a different view first flushes the held one.
				if (recordedAction.getAction() == "type") {
					if (pendingAction == null) {
						TTLog.log("Initiating a new TYPE action.");
						pendingAction = new TTPendingAction(source, recordedAction);
					} else {
						if (pendingAction.getSource() == source) {
							TTLog.log("Updating the current TYPE action.");
							pendingAction = new TTPendingAction(source, recordedAction);
						} else {
							TTLog.log("Previous TYPE action has completed; starting a new one.");
							addAction(pendingAction.getAction());
							pendingAction = new TTPendingAction(source, recordedAction);
						}
					}
				} else {
					// Any non-type action flushes the held type first. This keeps the typed text
					// ahead of the action that followed it. It also makes that type the
					// lastRecordedAction, which the keyboardReturn checks below depend on.
					if (pendingAction != null) {
						TTLog.log("Moving pending action: " + pendingAction + " to Recorded queue");
						addAction(pendingAction.getAction());
						pendingAction = null;
						didRecordAction = true;
					}

					// Handle keyboardReturn when no locator and keyAction is passed.
					if (recordedAction.getAction() == "keyboardReturn"
					&& lastRecordedAction != null
					&& lastRecordedAction.getAction() == "type") {
						// Reached only when the action just before was a type, usually the one
						// flushed above. A return with no locator of its own takes the locator of
						// the field that was typed into, and keeps its keyAction if one was given.
						String locator = (String) recordedAction.getMap().get("locator");
						if (locator == null || locator.isEmpty()) {
							String typeLocator = (String) lastRecordedAction.getMap().get("locator");
							if (typeLocator != null && !typeLocator.isEmpty()) {
								TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
								builder.setAction(recordedAction.getAction()).setLocator(typeLocator);
								Integer keyAction = (Integer) recordedAction.getMap().get("keyAction");
								if (keyAction != null) {
									builder.setKeyAction(keyAction);
								}
								recordedAction = builder.build();
							}
						}
					}

					// Check for the special case in which the return key is thrown and two events are fired off, one from
					// the listener and another from the onClick that gets fired off.
					if ((lastRecordedAction != null)
							&& (lastRecordedAction.getAction() == "keyboardReturn")
							&& (recordedAction.getAction() == "tap")) {
						// A return key can also fire the field's onClick, giving a tap on the same
						// locator. Timestamps are set only for non-wait actions, so a
						// waitForViewChange in between does not reset the window. Example: return
						// at t=1000 and tap at t=1400 gives a diff of 400, below 600, so the tap
						// is dropped. A tap at t=1700 is kept.
						String lastLocator = (String) lastRecordedAction.getMap().get("locator");
						String currentLocator = (String) recordedAction.getMap().get("locator");
						if (currentLocator != null && lastLocator != null) {
							long timeDiff = System.currentTimeMillis() - lastRecordedAction.getTimestamp();
							if (currentLocator.equals(lastLocator) && timeDiff < keyboardReturnDuplicateWindow) {
								// Clearing the flag also drops the waitForViewChange that the
								// rejected tap would otherwise allow.
								didRecordAction = false;
								TTLog.log("Rejecting Tap event captured by onClickListener after the keyboard return event.");
								return;
							}
						}
					}

					// Check for the special case in which the return key is thrown and two events are fired off from
					// the listener i.e. Key-Press.
					if ((lastRecordedAction != null)
							&& (lastRecordedAction.getAction() == "keyboardReturn")
							&& (recordedAction.getAction() == "keyboardReturn")) {

						// Two keyboardReturns within 600 ms count as one key press, whatever their
						// locators.
						long timeDiff = System.currentTimeMillis() - lastRecordedAction.getTimestamp();
						if (timeDiff < keyboardReturnDuplicateWindow) {
							didRecordAction = false;
							TTLog.log("Rejecting the duplicate keyboard return event captured by onClickListener after the keyboard return event.");
							return;
						}
					}
					addAction(recordedAction);
					didRecordAction = true;

					TTLog.log("Recorded action: " + recordedAction);
				}
				// Rejected duplicates return before this point, so they never trigger an auto
				// capture. Held type actions do trigger one.
				scheduleAutoCapture();
				if (!TouchTestDriver.getInstance().isViewVisited(source))  {
					TTRecorder.getInstance().injectAppropriateListeners(source);
				}
			} else {
				TTLog.log("addRecordedAction() called while recording is not enabled!");
			}
		}
	}

	/**
	 * Method to copy the actions from recordedActions to a new collection.
	 * 
	 * @return The recorded actions since last check.
	 */
	public static Collection<Object> getRecordedActions() {
		// Draining read: each action is returned once and then removed. Before any recording
		// starts, the result is an empty list.
		Collection<Object> actionsCopy;
		synchronized (recordingLock) {
			actionsCopy = new ArrayList<Object>();
			if (recordedActions != null) {
				actionsCopy.addAll(recordedActions);
				recordedActions.clear();
			}
		}
		return actionsCopy;
	}

	/**
	 * Injects listeners into the views declared in a layout resource, including its included layouts.
	 * 
	 * @param resourceId
	 *            - resource id to be looked up in resource file
	 * @param activity
	 *            - activity on which injected listeners will be attached.
	 */
	public void injectListeners(int resourceId, Activity activity) {
		TTLog.log("injectListeners on layout: id=" + resourceId);

		// Resources come from the current activity's application context, not from the activity
		// passed in.
		Context applicationContext = TTActivityManager.getInstance().getCurrentActivity().getActivity()
				.getApplicationContext();
		XmlResourceParser xmlResourceParser = applicationContext.getResources().getLayout(resourceId);
		String layoutFileName = TTR.getString("layout", resourceId);
		TTLog.log("layoutFileName=" + layoutFileName);
		String[] clsNames = { "TextView", "EditText" };
		// EditText is a TextView, so one cast covers both tag names. findViewById may return null
		// for views not in the activity.
		for (Integer viewId : TTXmlResourceParser.getElementsByTagName(xmlResourceParser, clsNames)) {
			TextView view = (TextView) activity.findViewById(viewId.intValue());
			injectAppropriateListeners(view);
		}

		// A new parser is obtained for each scan, since each pass starts from the beginning of the
		// layout XML.
		xmlResourceParser = applicationContext.getResources().getLayout(resourceId);
		for (Integer viewId : TTXmlResourceParser.getElementsByTagName(xmlResourceParser, "ScrollView")) {
			ScrollView view = (ScrollView) activity.findViewById(viewId.intValue());
			injectAppropriateListeners(view);
		}

		xmlResourceParser = applicationContext.getResources().getLayout(resourceId);
		for (Integer viewId : TTXmlResourceParser.getElementsByTagName(xmlResourceParser, "NumberPicker")) {
			LinearLayout view = (LinearLayout) activity.findViewById(viewId.intValue());
			injectAppropriateListeners(view);
		}

		/* Check for the layout include tag.*/
		xmlResourceParser = applicationContext.getResources().getLayout(resourceId);
		for (String includedFileName : TTXmlResourceParser.getIncludedLayouts(xmlResourceParser)) {
			try {
				Class<?> layoutClass = TTR.getRInnerClass(TTActivityManager.getInstance().getCurrentActivity().getActivity(), "layout");

				for (Field layoutField : layoutClass.getDeclaredFields()) {
					int layoutId = -1;
					// processedLayouts is never cleared, so each included layout is injected at
					// most once for the life of this singleton. This also stops layouts that
					// include each other from recursing forever.
					if (layoutField.getName().equals(includedFileName) && !processedLayouts.contains(includedFileName)) {
						layoutId = layoutField.getInt(layoutClass);
						if (layoutId != -1) {
							injectListeners(layoutId, activity);
						}
						processedLayouts.add(includedFileName);
					}
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Installs a scroll listener on the list view if it has none.
	 * 
	 * @param listView
	 */
	public void injectListeners(AbsListView listView) {
		/* The list view can be null here */
		if (listView == null) {
			TTLog.log("Encountered null list view while trying to inject listeners.");
			return;
		}

		TTLog.log("injectListeners on listView: " + listView);
		AbsListView.OnScrollListener scrollListener = null;
		try {
			// Read the currently installed scroll listener of the listView
			Field mOnScrollListener = AbsListView.class.getDeclaredField("mOnScrollListener");
			// Reads the private field directly because AbsListView has no getter for its scroll
			// listener.
			mOnScrollListener.setAccessible(true);
			scrollListener = (AbsListView.OnScrollListener) mOnScrollListener.get(listView);
		} catch (Exception e) {
			TTLog.log("TTOnScrollListener unable to detect installed listener : " + e);
		}
		// A listener already set by the app is left in place. If reflection fails, the value stays
		// null and TTOnScrollListener is installed.
		if (scrollListener == null) {
			listView.setOnScrollListener(new TTOnScrollListener(listView));
		}
	}

	/**
	 * This method iterates over the view's children recursively, and injects listeners appropriately
	 * 
	 * @param root
	 *            - base view in which the children needs to be recursively iterated
	 */
	public void injectAppropriateListeners(View root) {
		// The attach listener decides per view; its return value controls how far the traversal
		// goes.
		final Map methodsByXML = TTXmlResourceParser.getOnClickMethods();
		RecursiveViewIterator children = new RecursiveViewIterator(root, new RecursiveViewIterator.ViewProcessor() {
			@Override
			public boolean process(View view) {
				attachListener.attachAppropriateListener(view, methodsByXML);
				// Stop processing if the attach listener implementation is overriding view traversal
				return attachListener.isOverTraversingView();
			}
		});

		// Traverse all children
		while (children.hasNext()) {
			// Iterating is what drives process(). The returned views are not used.
			children.next();
		}
	}

	/**
	 * Records the back and menu key events.
	 * 
	 * @param KeyEvent   event
	 */
	public void dispatchKeyEvent(KeyEvent event) {
		if (isRecording() && !TTTouchLocator.isEnabled()) {
			String action = "";
			int evtAction = event.getAction();
			int evtKeyCode = event.getKeyCode();
			int evtFlags = event.getFlags();

			/* The i/p event is duplicated for some reason, need to confirm that it's not a duplicate entry
			 * Just compare if the last event was identical to this one */
			KeyEvent lastEvent = lastKeyEvents.get(evtKeyCode);
			// The check is by object identity per key code. An equal event in a new KeyEvent
			// object is not treated as a duplicate.
			if (lastEvent != null && lastEvent == event) {
				return;
			}

			lastKeyEvents.put(evtKeyCode, event);

			// Only MENU and BACK are recorded. Every other key returns before its event is used.
			switch (evtKeyCode) {
				case KeyEvent.KEYCODE_MENU:
					action = "menu";
					break;

				//TODO: find a way to add in the home key as well
				case KeyEvent.KEYCODE_BACK:
					action = "back";
					break;

				default:
					return;
			}

			Map<String, String> options = new HashMap<String, String>();
			switch (evtAction) {
				case KeyEvent.ACTION_DOWN:
					TTLog.log(Integer.toString(evtKeyCode) + " button down");

					//Add an "onLongPress" action.
					if ((evtFlags & KeyEvent.FLAG_LONG_PRESS) > 0) {
						action = "longPress";
						options.put("keyCode", Integer.toString(evtKeyCode));

						TTLog.log(Integer.toString(evtKeyCode) + " button long pressed");

						TTRecordedAction recordedAction = new TTRecordedActionBuilder().setAction(action).setLocator("").setOptions(options).build();

						TTLog.log("Recorded action: " + recordedAction.toString());
						TTRecorder.addRecordedAction(null, recordedAction);
					}
					break;

				case KeyEvent.ACTION_UP:
					// Canceled key-ups are never recorded.
					if ((evtFlags & KeyEvent.FLAG_CANCELED)
							> 0) {
						return;
					}

					//Add an "onLongPress" action.
					if ((evtFlags & KeyEvent.FLAG_LONG_PRESS) > 0) {
						action = "longPress";
						options.put("keyCode", Integer.toString(evtKeyCode));
					}

					TTLog.log(Integer.toString(evtKeyCode) + " button pressed");

					TTRecordedAction recordedAction = new TTRecordedActionBuilder().setAction(action).setLocator("").setOptions(options).build();

					TTLog.log("Recorded action: " + recordedAction.toString());
					TTRecorder.addRecordedAction(null, recordedAction);

					break;

				case KeyEvent.ACTION_MULTIPLE:
					TTLog.log(Integer.toString(evtKeyCode) + " button pressed multiple");
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Method to add an editText in the editTexts list.
	 * 
	 * @param editText
	 */
	public static void addEditTextElement(EditText editText) {
		synchronized (editTextElements) {
			editTextElements.put(editText, null);
		}
	}

	/**
	 * Method to check for the editText present in the editTexts list or not.
	 * 
	 * @param editText
	 * @return boolean
	 */
	public static boolean hasEditTextElement(EditText editText) {
		synchronized (editTextElements) {
			return editTextElements.containsKey(editText);
		}
	}

	/**
	 * Method to remove the editText from editTexts list.
	 * 
	 * @param editText
	 */
	public static void removeEditTextElement(EditText editText) {
		synchronized (editTextElements) {
			editTextElements.remove(editText);
		}
	}

	/**
	 * Method to add the editable in the editables list
	 * 
	 * @param editable
	 */
	public static void addEditableElement(Editable editable) {
		synchronized (editableElements) {
			editableElements.put(editable, null);
		}
	}

	/**
	 * Method to check for the editable present in the editables List
	 * 
	 * @param editable
	 * @return boolean
	 */
	public static boolean hasEditableElement(Editable editable) {
		synchronized (editableElements) {
			return editableElements.containsKey(editable);
		}
	}

	/**
	 * Method to remove the editable from the editables List
	 * 
	 * @param editable
	 */
	public static void removeEditableElement(Editable editable) {
		synchronized (editableElements) {
			editableElements.remove(editable);
		}
	}

	/**
	 * Method to record Return key down event in webview
	 * 
	 * @param webView
	 */
	public static void recordKeyboardReturn(WebView webView) {
		if (isRecording() && !TTTouchLocator.isEnabled()) {
			TTLog.log("recordKeyboardReturn on webView:" + webView);
			TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
			TTRecordedAction recordedAction = builder.setAction(TouchTestDriver.getInstance().isTouchTestWeb() ? "keyPress" : "webKeyboardReturn").setValue("Return-Key").build();

			TTLog.log("Recorded action: [" + recordedAction.getAction() + "]");
			TTRecorder.addRecordedAction(webView, recordedAction);
			TouchTestDriver.getInstance().clearPendingType();
		}
	}

	/**
	 * Method to record Tab key down event in webview
	 * 
	 * @param WebView
	 */
	public static void recordKeyboardTab(WebView webView) {
		if (isRecording() && !TTTouchLocator.isEnabled()) {
			TTLog.log("recordKeyboardTab on webView:" + webView);
			TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
			TTRecordedAction recordedAction = builder.setAction(TouchTestDriver.getInstance().isTouchTestWeb() ? "keyPress" : "webKeyboardTab").setValue("Tab-Key").build();

			TTLog.log("Recorded action: [" + recordedAction.getAction() + "]");
			TTRecorder.addRecordedAction(webView, recordedAction);
			TouchTestDriver.getInstance().clearPendingType();
		}
	}

	/**
	 * Method to record Return key down event.
	 * 
	 * @param view
	 * @param keyAction
	 */
	public static void recordKeyboardReturn(View view, int keyAction) {
		if (isRecording() && !TTTouchLocator.isEnabled() && !(view instanceof WebView)) {
			TTLog.log("recordKeyboardReturn on view:" + view);

			Locator locator = getLocatorForAction(view, true, "keyboardReturn");

			TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
			TTRecordedAction recordedAction = builder.setAction("keyboardReturn").setLocator(locator.toLocatorString()).setKeyAction(keyAction).build();

			TTLog.log("Recorded action: [keyboardReturn, locator: " + locator + ", keyAction: " + keyAction + "]");
			TTRecorder.addRecordedAction(view, recordedAction);
		}
	}

	/**
	 * Method to record a Tap action.
	 * 
	 * @param view
	 * @param options
	 */
	public static void recordTapWithOptions(View view, Map<String, String> options) {
		if (isRecording() && !TTTouchLocator.isEnabled() && !(view instanceof WebView)) {

			// Storing the view to be used while copying motion events during recording.
			TTMotionEventGestureRecorder.getInstance().setRecordingView(view);

			TTLog.log("recordTapWithOptions on view:" + view + ", with options:" + options);

			Locator locator = getLocatorForAction(view, true, "tap");
			// Build the action
			TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
			TTRecordedAction recordedAction = builder.setAction("tap").setLocator(locator.toLocatorString()).setOptions(options).build();

			TTLog.log("Recorded action: [tap, locator: " + locator.toLocatorString() + ", options: " + options + "]");

			// Add the action
			TTRecorder.addRecordedAction(view, recordedAction);
		}
	}

	/**
	 * Method to record a setSwitch action (ToggleButton, Switch)
	 * 
	 * @param view
	 * @param isSelected
	 */
	public static void recordSetSwitch(View view, boolean isSelected) {
		if (isRecording() && !TTTouchLocator.isEnabled() && !(view instanceof WebView)) {
			
			// Storing the view to be used while copying motion events during recording.
			TTMotionEventGestureRecorder.getInstance().setRecordingView(view);
	
			String selection = isSelected ? "on" : "off";
			TTLog.log("recordSetSwitch on view:" + view + ", with current selection: " + selection);

			Locator locator = getLocatorForAction(view, true, "setSwitch");
			// Build the action
			TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
			TTRecordedAction recordedAction = builder.setAction("setSwitch").setLocator(locator.toLocatorString()).setValue(selection).build();

			TTLog.log("Recorded action: [setSwitch, locator: " + locator.toLocatorString() + ", selection: " + selection + "]");

			// Add the action
			TTRecorder.addRecordedAction(view, recordedAction);
		}
	}

	/**
	 * Method to record a Double Tap action.
	 * 
	 * @param view
	 * @param options
	 */
	public static void recordDoubleTapWithOptions(View view, Map<String, String> options) {
		if (isRecording() && !TTTouchLocator.isEnabled() && !(view instanceof WebView)) {
			
			// Storing the view to be used while copying motion events during recording.
			TTMotionEventGestureRecorder.getInstance().setRecordingView(view);
	
			TTLog.log("recordDoubleTapWithOptions on view:" + view + ", with options:" + options);

			Locator locator = getLocatorForAction(view, true, "doubleTap");

			// Build the action
			TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
			TTRecordedAction recordedAction = builder.setAction("doubleTap").setLocator(locator.toLocatorString()).setOptions(options).build();

			TTLog.log("Recorded action: [doubleTap, locator: " + locator.toLocatorString() + ", options: " + options + "]");

			// Add the action
			TTRecorder.addRecordedAction(view, recordedAction);
		}
	}

	/**
	 * Method to record swipe action
	 * 
	 * @param view
	 * @param precision
	 */
	public static void recordSwipeWithPrecision(View view, Map<String, String> precision) {
		if (isRecording() && !TTTouchLocator.isEnabled() && !(view instanceof WebView)) {
			Locator locator = getRecursiveLocator(view);

			TTLog.log("recordSwipeWithOptions on view:" + view + ", with precision:" + precision);
			// The swipe direction is always empty; the precision map carries the gesture.
			TTRecorder.addRecordedAction(view, new TTRecordedActionBuilder()
												   .setAction("swipe")
												   .setLocator(locator.toLocatorString())
												   .setDirection("")
												   .setPrecision(precision)
												   .build());
		}
	}

	/**
	 * Method to record type action.
	 * 
	 * @param locator
	 * @param view
	 * @param options
	 */
	public static void recordTypeWithOptions(Locator locator, EditText view, Map<String, String> options) {
		if (isRecording() && !TTTouchLocator.isEnabled()) {
			TTLog.log("recordTypeWithOptions on view:" + view + ", with options:" + options);

			TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
			// The value is the field's whole current text. Repeated calls on the same field
			// replace each other in pendingAction.
			TTRecordedAction recordedAction = builder.setAction("type").setLocator(locator.toLocatorString()).setValue(view.getText().toString()).build();

			TTLog.log("Recorded action: [type, locator: " + locator + ", options: " + options + "]");
			TTRecorder.addRecordedAction(view, recordedAction);
		}
	}

	/**
	 * Method used to record the scroll to visible method.
	 * @param view
	 */
	public static void recordScrollToVisible(AbsListView view) {
		// If Locator mode is enabled then return
		if (isRecording() && !TTTouchLocator.isEnabled()) {
			// Getting the first visible position incase scrollTo is being replaced
			view.setSelection(view.getFirstVisiblePosition());

			// The list is first set to its current first visible position, then the item is
			// identified by text where possible.
			String position = "";
			if (view.getChildAt(0) instanceof TextView) {
				TextView textView = (TextView) view.getChildAt(0);
				position = textPrefix + textView.getText();
				TTRecordedAction recordedAction = new TTRecordedActionBuilder()
														  .setAction("scrollToVisible")
														  .setLocator("//" + view.getClass().getName())
														  .setValue(position)
														  .build();
				TTLog.log("======> Recorded action: [scrollToVisible//" + view.getClass().getName() + ", " + position + "]");
				TTRecorder.addRecordedAction(view, recordedAction);
			} else {
				// Descend through the first children while they are ViewGroups
				View child = view.getChildAt(0);
				// Follows first children only. The first TextView found this way supplies the
				// text= value.
				while (child != null && child instanceof ViewGroup) {
					ViewGroup insideViewGroup = (ViewGroup) child;
					child = insideViewGroup.getChildAt(0);
				}
				/* Finding first nested TextView inside the ViewGroup */
				if (child instanceof TextView) {
					TextView textView = (TextView) child;
					position = textPrefix + textView.getText();
					TTRecordedAction recordedAction = new TTRecordedActionBuilder()
															  .setAction("scrollToVisible")
															  .setLocator("//" + view.getClass().getName())
															  .setValue(position)
															  .build();
					TTLog.log("======> Recorded action: [scrollToVisible//" + view.getClass().getName() + ", " + position + "]");
					TTRecorder.addRecordedAction(view, recordedAction);
				} else {
					Locator locator = getLocatorForAction(view.getChildAt(0), true, "scrollToVisible");
					position = "position=" + view.getFirstVisiblePosition();
					// Without a locator, for example when the child lookup returns null, the value
					// falls back to position=<first visible position>.
					if (locator != null) {
						position = locator.toLocatorString();
					}
					TTRecordedAction recordedAction = new TTRecordedActionBuilder()
															  .setAction("scrollToVisible")
															  .setLocator("//" + view.getClass().getName())
															  .setValue(position)
															  .build();
					TTLog.log("======> Recorded action: [scrollToVisible//" + view.getClass().getName() + ", " + position + "]");
					TTRecorder.addRecordedAction(view, recordedAction);
				}
			}
		}
	}

	/**
	 * Method used to record the Scroll method.
	 * @param view
	 * @param offset  for native view or distance/top for WebView
	 */
	public static void recordScroll(View view, float offset) {
		// If Locator mode is enabled then return
		if (isRecording() && !TTTouchLocator.isEnabled()) {
			TTMotionEventGestureRecorder.getInstance().invalidatePrecisionRecording();

			Locator locator = getLocatorForView(view, false, "scroll");

			TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
			// Web pages in TouchTest web mode record as scroll; otherwise as webScroll. Native
			// views always record as scroll.
			String op = "scroll";
			TTRecordedAction recordedAction;

			if (view instanceof WebView) {
				String top = null, left = null;
				// The scroll position comes from JavaScript evaluated in the page. If nothing
				// comes back, top and left stay null.
				String js = TTAUTJavaScriptEvaluator.getInstance().getValue((WebView)view, "tt_getScrollPos()");	
				if (js != null && !js.isEmpty()) {
					try {
						Map objMap = new JsonParser().fromJson(js, Map.class);
						top = String.valueOf(objMap.get("top"));
						left = String.valueOf(objMap.get("left"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// If the page reports 0,0 while a non-zero offset was passed, the offset is
					// used as top.
					if (top!= null && left!=null && top.equals("0") && left.equals("0") && offset!=0.0f) {
						top = String.valueOf(offset);
						left = "0";
					}
				}
				op = TouchTestDriver.getInstance().isTouchTestWeb() ? "scroll" : "webScroll";
				// WebView scrolls always target the body element. The locator computed above is
				// only logged.
				recordedAction = builder.setAction(op).setLocator("{\"locators\":{\"xpath\":{\"xpath_position\":\"//body\"},\"tagname\":\"body[0]\"},\"selected\":\"xpath.xpath_position\"}").setTop(top).setLeft(left).build();

				TTLog.log("======> Recorded action: [" + op + " locator=" + locator + ", top=" + top + ", left=" + left + "]");
			} else {
				// Build the action
				recordedAction = builder.setAction(op).setLocator(locator.toLocatorString()).setOffset(offset).build();

				TTLog.log("======> Recorded action: [" + op + " locator=" + locator + ", offset=" + offset + "]");
			}

			// Add the action
			TTRecorder.addRecordedAction(view, recordedAction);				
		}
	}

	/**
	 * Method to record setStepper action.
	 *
	 * @param view
	 * @param offset
	 */
	public static void recordStepper(View view, float offset) {
		if (isRecording() && !TTTouchLocator.isEnabled() && !(view instanceof WebView)) {
			
			// Storing the view to be used while copying motion events during recording.
			TTMotionEventGestureRecorder.getInstance().setRecordingView(view);
	
			Locator locator = getRecursiveLocator(view);

			TTLog.log("NumberPicker.onValueChangeListener [View=" + view + ", new value=" + offset + "]");

			TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
			builder.setAction("setStepper");
			builder.setLocator(locator.toLocatorString());
			builder.setOffset(offset);
			TTRecordedAction recordedAction = builder.build();

			// Add the action
			TTRecorder.addRecordedAction(view, recordedAction);
		}
	}

	/**
	 * Method to record pan action
	 * 
	 * @param view
	 * @param precision
	 */
	public static void recordPan(View view, String precision) {
		// Pans on views whose direct parent is a ListView are not recorded.
		if (isRecording() && !(view instanceof WebView) && !(view.getParent() instanceof ListView)) {
			Locator locator = getRecursiveLocator(view);

			TTRecorder.addRecordedAction(view, new TTRecordedActionBuilder()
													 .setAction("pan")
													 .setLocator(locator.toLocatorString())
													 .setPrecision(precision)
													 .setOffset(0.0f)
													 .build());
		}
	}


	/**
	 * Method to record pinch action
	 * 
	 * @param view
	 * @param scale
	 * @param precision
	 */
	public static void recordPinch(View view, float scale, String precision) {
		if (isRecording() && !TTTouchLocator.isEnabled() && !(view instanceof WebView)) {
			Locator locator = getRecursiveLocator(view);

			TTRecorder.addRecordedAction(view, new TTRecordedActionBuilder()
													 .setAction("pinch")
													 .setLocator(locator.toLocatorString())
													 .setScale(scale)
													 .setPrecision(precision)
													 .build());
		}
	}

	/**
	 * Method to record rotate action
	 * 
	 * @param view
	 * @param angle
	 * @param precision
	 */
	public static void recordRotate(View view, float angle, String precision) {
		if (isRecording() && !TTTouchLocator.isEnabled() && !(view instanceof WebView)) {
			Locator locator = getRecursiveLocator(view);

			TTRecorder.addRecordedAction(view, new TTRecordedActionBuilder()
													 .setAction("rotate")
													 .setLocator(locator.toLocatorString())
													 .setAngle(angle)
													 .setPrecision(precision)
													 .build());
		}
	}

	/**
	 * Method to record setMapRegion action.
	 * 
	 * @param view
	 */
	public static void recordSetMapRegion(View view) {
		if (isRecording() && !TTTouchLocator.isEnabled()) {
			long sleepTimeMS = 300;
			MapView mapView = (MapView)view;
			Locator locator = getLocatorForView(mapView, false, "setMapRegion");
			TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
			
			String center = "";
			String span = "";
			String centerPrevious;
			String spanPrevious;
			
			// Make sure it's not moving before we tell app flow
			do {
				// The map is polled until two readings in a row match. The first reading is always
				// compared against empty strings, so there are at least two polls. Sleeps grow
				// 300, 400, 500 ms, and so on, all on the calling thread.
				try {
					Thread.sleep(sleepTimeMS);
					sleepTimeMS += 100;
				} catch (InterruptedException e) {
					// Ignore
				}
				centerPrevious = center;
				spanPrevious = span;
				// E6 values are microdegrees, so 37500000 / 1E6 gives 37.5.
				center = String.valueOf(mapView.getMapCenter().getLatitudeE6()/1E6f) + "," +
				                   String.valueOf(mapView.getMapCenter().getLongitudeE6()/1E6f);
				span = String.valueOf(mapView.getLatitudeSpan()/1E6f) + "," + String.valueOf(mapView.getLongitudeSpan()/1E6f);
				TTLog.log("SetRegionMap : map still moving (" + center + "/" + span + ")...");
				TTLog.log("                                (" + centerPrevious + "/" + spanPrevious + ")...");
			} while (!centerPrevious.equals(center)
			|| !spanPrevious.equals(span));
			// Once the loop exits, the previous reading equals the current one, so either could be
			// recorded.
			TTRecorder.addRecordedAction(mapView, builder.setAction("setMapRegion").setLocator(locator.toLocatorString()).setCenter(centerPrevious).setSpan(spanPrevious).build());
		}
	}

	/**
	 * Method to record setSlider action
	 * 
	 * @param view
	 * @param progress
	 */
	public static void recordSetSlider(View view, int progress) {
		if (isRecording() && !TTTouchLocator.isEnabled() && !(view instanceof WebView)) {
			
			// Storing the view to be used while copying motion events during recording.
			TTMotionEventGestureRecorder.getInstance().setRecordingView(view);
	
			Locator locator = getRecursiveLocator(view);

			TTRecorder.addRecordedAction(view, new TTRecordedActionBuilder()
													 .setAction("setSlider")
													 .setLocator(locator.toLocatorString())
													 .setValue(Integer.toString(progress))
													 .build());
		}
	}

	/**
	 * Method to record orientation change action.
	 * 
	 * @param oldOrientation
	 * @param newOrientation
	 */
	public static void recordOrientationChange(String oldOrientation, String newOrientation) {
		if (isRecording() && !TTTouchLocator.isEnabled()) {
			TTLog.log("onOrientationChanged [old orientation=" + oldOrientation + "to new orientation=" + newOrientation + "]");

			TTRecordedAction recordedAction = null;

			// In TouchTest web mode this is a setOrientation action. Otherwise the action name is
			// the new orientation itself.
			if (TouchTestDriver.getInstance().isTouchTestWeb()) {
				recordedAction = new TTRecordedActionBuilder()
									 .setAction("setOrientation")
									 .setOrientation(newOrientation)
									 .build();
			} else {
				recordedAction = new TTRecordedActionBuilder()
									 .setAction(newOrientation)
									 .build();
			}
			TTLog.log("======> Recorded action: [" + newOrientation + "]");
			TTRecorder.addRecordedAction(null, recordedAction);
		}
	}

	/**
	 * Convenience method to return the recursive view locator.
	 * 
	 * @param view
	 * @return Locator
	 */
	protected static Locator getRecursiveLocator(View view) {
		return getLocator(view, true);
	}

	/**
	 * Convenience method to return the specified view locator.
	 * 
	 * @param view
	 * @return Locator
	 */
	protected static Locator getLocator(View view, boolean recursive)
	{
		return getLocatorForAction(view, recursive, null);
	}

	/**
	 * Convenience method to return the locator for a particular action.
	 * 
	 * @param view
	 * @return Locator, or null if the view is null
	 */
	protected static Locator getLocatorForAction(View view, boolean recursive, String action)
	{
		if (view == null) {
			return null;
		}

		return getLocatorForView(view, recursive, action);
	}

	/**
	 * Method to return the locator for specified view.
	 *
	 * @param view
	 * @param recursive
	 * @param action
	 * @return
	 */
	public static Locator getLocatorForView(View view, boolean recursive, String action) {
		TTLog.log("getLocatorForView [view: " + view + ", recursive: " + recursive + ", action: " + action + "]");

		return getAllLocator(view, recursive, action);
	}

	/**
	 * Method to return all the locators for a specified view
	 * 
	 * @param view
	 * @param recursive
	 * @param action
	 * @return
	 */
	public static Locator getAllLocator(View view, boolean recursive, String action) {
		return getAllLocator(null, view, recursive, action, false);
	}

	/**
	 * Method to return all the locators for a specified view in a specified view hierarchy.
	 * 
	 * @param rootView root view
	 * @param view target view
	 * @param recursive recursive flag
	 * @param action action
	 * @param optimal only keep the optimal locator if true
	 * @return all locators of the target view
	 */
	public static Locator getAllLocator(View rootView, View view, boolean recursive, String action, boolean optimal) {
		LocatorSpec spec = new LocatorSpec();
		spec.setRecursive(recursive);
		spec.setAction(action);

		Locator locator = new Locator();
		String actionToPerform = spec.getAction();
		boolean supportTextLocator = false;
		boolean foundFragmentElement = false;
		for (Locator.Strategy strategy : spec.getStrategies()) {

			// TEXT is not used for EditText and CompoundButton
			if (strategy == Locator.Strategy.TEXT && (view instanceof EditText || view instanceof CompoundButton)) {
				// For EditText and CompoundButton the TEXT strategy is never used. If an ID, TEXT
				// or PLACEHOLDER locator was already found when TEXT comes up, all later
				// strategies are skipped.
				if (supportTextLocator) {
					return locator;
				} else {
					continue;
				}
			}

			String strategyName = null;

			// If this is the optimal locator, we need to bypass TEXT locator if view is (within) a Android fragment.
			// We cannot sort elements by native index with fragment elements by TEXT locator.
			if (optimal && !foundFragmentElement) {
				// Only the first strategy pass checks for a fragment. A view inside a fragment
				// gets a TEXT-based name there, whatever strategy the spec lists first.
				TTNativeFragmentElement fragmentElement = findFragmentElement(view);
				if (fragmentElement != null) {
					foundFragmentElement = true;
					strategyName = buildLocatorString(rootView, view, Locator.Strategy.TEXT, actionToPerform);
					if (strategyName != null) {
						strategy = resolveStrategy(strategyName, strategy);
					}
				}
			}

			if (strategyName == null) {
				strategyName = buildLocatorString(rootView, view, strategy, actionToPerform);
				// The built name decides the strategy. A name beginning with textStartsWith=,
				// textEndsWith= or text= is reclassified, and a null name leaves the strategy
				// unchanged.
				strategy = resolveStrategy(strategyName, strategy);
			}
			if (strategyName != null && !strategyName.isEmpty()) {
				locator.addLocator(view, strategyName, strategy);
				if (!supportTextLocator) {
					switch (strategy) {
					case ID:
					case TEXT:
					case PLACEHOLDER:
						supportTextLocator = true;
						break;
					default:
						break;
					}
				}
			}

			// Only consider the strategy with the highest priority if optimal and TEXT-like.
			if (optimal && supportTextLocator && strategy == Locator.Strategy.TEXT) {
				// Reached only in optimal mode, once a text-like locator exists and the current
				// strategy resolved to plain TEXT. A TEXT name that resolved to TEXT_STARTS_WITH
				// or TEXT_ENDS_WITH does not stop the loop.
				return locator;
			}
		}

		// Look for the remaining strategies among the child views
		if (!optimal && spec.isRecursive()) {
			// The child search runs only in non-optimal recursive mode. It skips strategies
			// already found on the view itself, and skips TEXT for EditText and CompoundButton.
			for (Locator.Strategy strategy : spec.getRecursiveStrategies()) {
				if ((strategy == Locator.Strategy.TEXT && (view instanceof EditText || view instanceof CompoundButton))
						|| locator.hasStrategy(strategy)) {
					continue;
				}
				findLocatorRecursively(rootView, view, strategy, locator, spec);
			}
		}

		return locator;
	}

	/**
	 * Resolve the Text locator strategy so that strategy matches the locator strategy name.
	 * 
	 * @param locatorName
	 * @param strategy
	 * @return
	 */
	private static Locator.Strategy resolveStrategy(String locatorName, Locator.Strategy strategy) {
		// Any strategy except TEXT does not require resolving locator name
		if (locatorName == null) {
			return strategy;
		}

		// Resolve TEXT strategy
		if (locatorName.startsWith(textStartsWithPrefix)) {
			strategy = Locator.Strategy.TEXT_STARTS_WITH;
		} else if (locatorName.startsWith(textEndsWithPrefix)) {
			strategy = Locator.Strategy.TEXT_ENDS_WITH;
		} else if (locatorName.startsWith(textPrefix)) {
			strategy = Locator.Strategy.TEXT;
		}

		return strategy;
	}

	/**
	 * Recursively look for view with a specified locator strategy.
	 * 
	 * @param rootView
	 * @param targetView
	 * @param strategy
	 * @param locator
	 */
	protected static boolean findLocatorRecursively(View rootView, View targetView, Locator.Strategy strategy, Locator locator, LocatorSpec spec) {
		String strategyName = buildLocatorString(rootView, targetView, strategy, spec.getAction());

		if (strategyName == null || strategyName.isEmpty()) {
			if (targetView instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) targetView;

				for (int i = 0; i < viewGroup.getChildCount(); i++) {
					// no clickable children for tap
					if (spec.getAction() == "tap" && viewGroup.getChildAt(i).isClickable()) {continue;}
					// Depth-first, children in index order. For a tap, clickable children and
					// their subtrees are not searched.
					if (findLocatorRecursively(rootView, viewGroup.getChildAt(i), strategy, locator, spec)) {
						return true;
					}
				}
				return false;
			} else {
				return false;
			}
		} 

		// Only the first match found while recursing is added. Once an optimal strategy is set,
		// later matches add nothing.
		if (!locator.hasOptimalStrategy()) {
			TTLog.log("Setting optimal strategy in recursion: " + Locator.strategyName(strategy));
			locator.addLocator(targetView, strategyName, strategy);
			locator.setOptimalStrategy(strategy);
		} 
		// Returns false even after a match, so callers keep visiting siblings. Those later visits
		// cannot add anything once the optimal strategy is set.
		return false;
	}

	/**
	 *  The name string of an automation resource identifier.
	 *  This method will build the locator name string for a locator strategy of a specified target view.
	 * 
	 * @param rootView
	 * @param targetView
	 * @param strategy
	 * @param actionToPerform 
	 * @return locator name
	 */
	protected static String buildLocatorString(View rootView, View targetView, Locator.Strategy strategy, String actionToPerform) {
		long startTime = System.currentTimeMillis();
		try {
			switch(strategy) {
				case ID: {
					// ID strategy - Both TouchTestID and ResourceID locator are supported
					
					// Attempt to retrieve the TTID for the given view.
					TouchTestDriver touchTestDriver = TouchTestDriver.getInstance();
					String idLocator = touchTestDriver.getTouchTestId(targetView);
	
					if (idLocator != null) {
						return idLocator;
					}
	
					// Return the Resource ID if a TTID has not been generated for this view.
					return getResourceIdLocator(rootView, targetView);
				}
	
				case CLASSNAME: {
					// ClassName strategy
					String className = targetView.getClass().getName();
					// Only framework widgets are shortened. For example, android.widget.Button
					// becomes Button, while a custom subclass keeps its full name and never equals
					// buttonClassName.
					if (className.startsWith(widgetPackagePrefix)) {
						className =  className.substring(widgetPackagePrefix.length());
					}
	
					// This is the view's position among views with the same class name. A value of
					// -1 makes appendIndex return null.
					int index = getLocatorIndex(rootView, targetView, strategy, className);
					// maxParentDepth is reused here as an index threshold. A Button at index 6 or
					// above, the seventh or later, tries a parent path first.
					if (index > maxParentDepth && className.equals(buttonClassName)) {
						// For button, use parent path to find a better locator
						String path = buildLocatorString(rootView, targetView, Locator.Strategy.PARENT_PATH, actionToPerform);
						if (path.length() > 0) {
							
							// <path>[index] -- index optional
							return path;
						}
					}
					
					// <className>[index] -- index optional
					return appendIndex(className, index);
				}
	
				case TEXT: {
					/* Locator around dynamic list view is text. */
					String androidTextLocator = getFragmentText(targetView);
					if (androidTextLocator != null) {
						return textPrefix + androidTextLocator;
					}
					
					
					if (!(targetView instanceof TextView)) {
						// <empty>
						return "";
					}
	
					TextView textView = (TextView)targetView;
	
					// Actions other than type get a built text locator with explicit index
					if (actionToPerform == null || actionToPerform.equalsIgnoreCase("type")) {
						// With no action, or for type, the locator is the full text with no
						// truncation and no index. Other actions get a truncated, indexed locator
						// from getTextLocator.
						if (textView.getText() != null) {
							// text=<fullText>
							String fullText = textView.getText().toString();
							return textPrefix + fullText;
						}
					} else {
						String builtLocator = getTextLocator(rootView, textView);
						if (builtLocator != null) {
							/* return <text=<text>[index]> OR <textStartsWith=<text>[index]> OR <textEndsWith=<text>[index]> */
							return builtLocator; 
						}
					}
	
					// <empty>
					return "";
				}
	
				case ACCESSIBILITY_LABEL: {
					if (targetView.getContentDescription() != null && targetView.getContentDescription().length() > 0) {
						// <accessibilityLabel>[index] -- index optional
						String label = targetView.getContentDescription().toString();
						return buildIndexedLocator(rootView, targetView, Locator.Strategy.ACCESSIBILITY_LABEL, label);
					}
	
					// <empty>
					return "";
				}
	
				case PLACEHOLDER: {
					if (targetView instanceof EditText) {
						EditText editText = (EditText) targetView;
						if (editText.getHint() != null && editText.getHint().length()>0) {
							// <placeholder>[index] -- index optional
							String placeHolder = editText.getHint().toString();
							return buildIndexedLocator(rootView, targetView, Locator.Strategy.PLACEHOLDER, placeHolder);
						}
					}
	
					// <empty>
					return "";
				}
	
				case TAG: {
					Object tag = targetView.getTag();
					// Only String or Number tags give a locator. Other tag objects are ignored.
					if (tag instanceof String || tag instanceof Number) {
						// <tag>[index] -- index optional
						String tagString = tag.toString();
						return buildIndexedLocator(rootView, targetView, Locator.Strategy.TAG, tagString);
					}
	
					// <empty>
					return "";
				}
	
				case XPATH_ID: {
					// <xpath>--<xpath_elementSpec> -- index optional
	
					// Find nearest ancestor view having TTID
					TouchTestDriver touchTestDriver = TouchTestDriver.getInstance();
					if (!(targetView.getParent() instanceof View)) {
						// <empty> no parent
						return "";
					}
					View parent = (View) targetView.getParent();
					int depth = 0;
					// At most five ancestors are checked for a TTID. The top ancestor, whose
					// parent is not a View, is never checked. A TTID further up yields an empty
					// locator.
					while (parent != null && depth < maxParentDepth) {
						depth++;
						if (!(parent.getParent() instanceof View)) {
							break;
						}
						String parentTTID = touchTestDriver.getTouchTestId(parent);
						if (parentTTID == null) {
							parent = (View) parent.getParent();
							continue;
						}
	
						TTNativeElement nativeElement = TTNativeElement.elementWithView(targetView, true);
						String parentClass = parent.getClass().getSimpleName();
						String relativePath = nativeElement.getXPathFromParent(parent);
						return "//" + parentClass + "[@touchTestId='" + parentTTID + "']/" + relativePath;
					}
					return ""; // <empty> - Unable to build xpath from the nearest ancestor with TTID
				}
	
				case XPATH_CLASSNAME: {
					// <className>/<className_elementSpec> -- index optional
					if (!(targetView.getParent() instanceof View)) {
						// <empty> no parent
						return "";
					}
					boolean useFullPath = false;
					String parentClass = "";
					View parentView = (View) targetView.getParent();
					// Climbs until the first ancestor whose class name is first in hierarchy order
					// (index 0). The walk stops at null or at a view that is its own parent.
					while (parentView != null
							&& parentView != parentView.getParent()) {
						parentClass = parentView.getClass().getSimpleName();
						TTLog.log("XPATH_CLASSNAME, view: "
								+ targetView.getClass().getSimpleName()
								+ ", parent: " + parentClass);
						if (getLocatorIndex(rootView, parentView, Locator.Strategy.CLASSNAME, parentClass) == 0) {
							useFullPath = true;
							break;
						}
	
						parentView = parentView.getParent() instanceof View ? (View) parentView.getParent()
								: null;
					}
	
					if (useFullPath) {
						TTNativeElement nativeElement = TTNativeElement.elementWithView(targetView, true);
						String relativePath = nativeElement.getXPathFromParent(parentView);
						return "//" + parentClass + "/" + relativePath;
					}
					return ""; // <empty> - Unable to build xpath from nearest ancestor
				}
	
				case XPATH_FULL: {
					// <root>/<root_elementSpec> -- index optional
					if (!(targetView.getParent() instanceof View)) {
						// <empty> no parent
						return "";
					}
	
					// Get root
					View root = (View) targetView.getParent();
					// Climbs to the topmost View. The xpath is then anchored at that view's simple
					// class name.
					while (root != null && root.getParent() instanceof View && root != root.getParent()) {
						root = (View) root.getParent();
					}
	
					if (root == null) {
						// <empty> invalid hierarchy
						return "";
					}
	
					// Build xpath
					TTNativeElement nativeElement = TTNativeElement.elementWithView(targetView, true);
					String rootClassName = root.getClass().getSimpleName();
					String relativePath = nativeElement.getXPathFromParent(root);
					return "//" + rootClassName + "/" + relativePath;
				}
	
				default:
					// <empty> unknown strategy
					return ""; 
			}
		} finally {
			// Timing is logged for every strategy, including those that return early.
			long diff = System.currentTimeMillis() - startTime;
			TTLog.log("TJ getLocatorBy " + strategy +" in " + diff + "ms");
		}
	}

	/**
	 * Return the resource id locator of a view.
	 * 
	 * @param rootView root view
	 * @param targetView target view
	 * @return the resource id of the view, or null if the view does not have a resource id.
	 */
	private static String getResourceIdLocator(View rootView, View targetView) {
		// A string resource name for the id is tried first, then the id resource name. If neither
		// resolves, there is no ID locator.
		String idLocator = TTR.getString(stringResourceType, targetView.getId());
		if (idLocator == null) {
			// Fall back to the id resource name
			idLocator = TTR.getString(idResourceType, targetView.getId());
		}

		if (idLocator == null) {
			return null;
		}

		return buildIndexedLocator(rootView, targetView, Locator.Strategy.ID, idLocator);
	}

	/**
	 * Truncate the text to a specified maximum length if exceeded the length.
	 * 
	 * @param text full length text
	 * @return text with length not more than a maximum limit
	 */
	private static String truncateText(String text) {
		if (text.length() <= maxLocatorTextLength) {
			return text;
		}
		return text.substring(0, maxLocatorTextLength);
	}

	/**
	 * Returns the most efficient text locator for the textView. Truncates the text if need be.
	 *
	 * @param rootView root view
	 * @param targetTextView target view
	 * @return text locator
	 */
	private static String getTextLocator(View rootView, TextView targetTextView) {
		String fullText = targetTextView.getText().toString();
		if (fullText == null || fullText.length() <= 0) {
			return null;
		}

		// Handle multiple lines of text
		String[] lines = fullText.split("[\\r\\n]+");

		// Java's split drops trailing empty strings. So lines[0] is empty only when the text
		// begins with a line break, for example "\nTotal" gives ["", "Total"].
		String text;
		Locator.Strategy strategy = Locator.Strategy.TEXT;
		// A single line longer than 80 characters is cut to its first 80 and matched as
		// textStartsWith. A 100-character label gives textStartsWith=<first 80 chars>.
		if (lines.length == 1) {
			text = fullText;
			if (text.length() > maxLocatorTextLength) {
				text = text.substring(0, maxLocatorTextLength);
				strategy = Locator.Strategy.TEXT_STARTS_WITH;
			}
		} else {
			// Check if first line exists
			String firstLine = lines[0];
			// When the text starts with a line break, the last line is used as textEndsWith.
			if (firstLine.length() <= 0) {
				String lastLine = lines[lines.length - 1];
				if (lastLine.length() <= 0) {
					return null;
				}
				text = truncateText(lastLine); // suggest textEndsWith last line
				strategy = Locator.Strategy.TEXT_ENDS_WITH;
			} else {			
				text = truncateText(firstLine); 

				// Check first line locator
				// Ignore if already an unique locator
				int firstTextMatchCount = getLocatorIndex(rootView, targetTextView, strategy, text);
				// A first line at index 0 already identifies the view and stays a plain text=
				// locator. For an index above 0, the last line is also tried.
				int lastTextMatchCount = -1;
				if (firstTextMatchCount > 0) {
					// First line locator is not unique

					// Check textStartsWith locator
					strategy = Locator.Strategy.TEXT_STARTS_WITH;

					String lastLine = lines[lines.length - 1];

					if (lastLine.length() > 0) {
						String lastText = truncateText(lastLine); 

						// Check last line locator
						lastTextMatchCount = getLocatorIndex(rootView, targetTextView, Locator.Strategy.TEXT_ENDS_WITH, lastText);
						// If the last line gives a lower index than the first line, use the last line (textEndsWith)
						if (lastTextMatchCount < firstTextMatchCount) { 
							// The last line wins only with a strictly lower index. Example: first
							// line at index 2 and last line at index 0 gives textEndsWith=<last
							// line>. Otherwise the first line is kept as textStartsWith.
							text = lastText; 
							strategy = Locator.Strategy.TEXT_ENDS_WITH;
						} 
					}
				}
			}
		}

		return buildTextLocator(rootView, targetTextView, strategy, text);
	}

	private static String buildTextLocator(View rootView, View targetView, Locator.Strategy textStrategy, String textValue) {
		// The index is recomputed for the final strategy and text. -1 turns the whole locator into
		// null.
		int index = getLocatorIndex(rootView, targetView, textStrategy, textValue);

		// Determine prefix
		String prefix = null;
		if (textStrategy == Locator.Strategy.TEXT_STARTS_WITH) {
			prefix = textStartsWithPrefix;
		} else if (textStrategy == Locator.Strategy.TEXT_ENDS_WITH) {
			prefix = textEndsWithPrefix;
		} else if (textStrategy == Locator.Strategy.TEXT) {
			prefix = textPrefix;
		}
		
		return appendIndex(prefix + textValue, index);
	}

	/**
	 * Return the indexed locator for a specified locator strategy and value of a view. An indexed locator is
	 * required when there are multiple views corresponding to a specific locator strategy.
	 * 
	 * @param rootView root view
	 * @param targetView checking view
	 * @param strategy locator strategy
	 * @param value locator value
	 * @return locator value or <locatorValue>[index] if there are more than one occurrence of the specified locator value.
	 */
	private static String buildIndexedLocator(View rootView, View targetView, Locator.Strategy strategy, String value) {
		// A fragment list index, when present, overrides the position counted in the current
		// hierarchy.
		int index = getFragmentViewIndex(targetView);
		if (index < 0) {
			index = getLocatorIndex(rootView, targetView, strategy, value);
		}
		return appendIndex(value, index);
	}

	/**
	 * Method responsible for appending the index to the locator string
	 * @param locator
	 * @param index
	 * @return String-locator with index if required
	 */
	private static String appendIndex(String locator, int index) {
		// Example: "OK" at index 2 gives "OK[2]"; at index 0 it gives "OK"; at -1 it gives null.
		if (index < 0) {
			// Indicates invalid view (not in hierarchy)
			return null;
		} else if (index > 0) {
			// Only use index as a last resort
			locator += "[" + index + "]";
		} 
		// else index is 0 - default, no index needed in locator
		
		return locator;
	}

	/**
	 * Look for the natural index of a view having a strategy's locator value in the view hierarchy.
	 * 
	 * @param rootView root view
	 * @param targetView target view
	 * @param strategy locator strategy
	 * @param locatorValue locator value of the view
	 * @return the natural index of the view having the specified strategy and locator value, or -1 if the view's locator value is
	 * 			is not included in the view hierachy.
	 */
	protected static int getLocatorIndex(View rootView, View targetView, Locator.Strategy strategy, String locatorValue) {
		long startTime = System.currentTimeMillis();
		try {
			TTNativeElement root = TTNativeElement.rootElement();

			return countMatchingElements(targetView, root, strategy, locatorValue);
		} finally {
			long diff = System.currentTimeMillis() - startTime;
			TTLog.log("TJ getLocatorIndexForStrategy in " + diff + "ms");
		}
	}

	/**
	 * Count the matching elements with a specified locator strategy, and return the matched view's natural index (i.e. from top to bottom).
	 * 
	 * @param matchView
	 * @param rootElement
	 * @param locatorStrategy
	 * @param locatorValue
	 * @return natural index of the matched view, or -1 for no match.
	 */
	protected static int countMatchingElements(View matchView, TTNativeElement rootElement, Locator.Strategy locatorStrategy,
			String locatorValue) {
		if (rootElement == null) {
			// A null root means there is no hierarchy to search. This counts as not found.
			TTLog.log("ERROR !! Not found in the hierarchy : " + matchView);
			return -1;
		}

		List<TTNativeElement> elements = rootElement.findElementsBy(locatorStrategy, locatorValue);

		int index = 0;
		boolean found = false;
		for (int i = 0; i < elements.size(); i++) {
			TTNativeElement element = elements.get(i);
			// The loop does not stop at the first match. If the view appears more than once, the
			// last position is returned.
			if (matchView == element.getView()) {
				found = true;
				index = i;
			}
		}

		if (!found) {
			TTLog.log("ERROR !! Not found in the hierarchy : " + matchView);
			return -1;
		}

		return index;
	}

	public static void captureScreenshot(Task task) {
		try {
			Map<String, Object> taskData = (Map<String, Object>) task.getData();
			if (taskData != null) {
				Map<String, String> params = (Map<String, String>) taskData.get("params");
				if (params != null) {
					String image = null;
					String tolerance = "";
	
					String uid = (String) params.get("uid");
					String supplementName = (String) params.get("supplementName");
					String captureMode = (String) params.get("captureMode");
					// A missing capture mode defaults to viewOnly.
					if (captureMode == null) captureMode = "viewOnly";
	
					String locator = (String)params.get("locator");
					Locator loc = Locator.fromString(locator);
	
					// With no selected locator, the whole screen is captured. frame= locators or
					// frameViews mode capture by bounds. Otherwise the located view is captured,
					// and nothing is recorded if it is not found.
					String lc = loc.getSelectedLocator();
					if (lc == null || "".equals(lc)) {
						image = TTScreenShot.screenshot();
					} else if (lc.startsWith("frame=") || captureMode.equals("frameViews")) {
						image = TTAutomationTaskHandler.getScreenshotWithBounds(lc, captureMode);
					} else {
						// Actually take the screenshot
						TTNativeElement element = TTAutomationTaskHandler.findElement(lc);
						if (element != null && element.getView() != null) {
							image = TTScreenShot.screenshot(element.getView());
						}
					}
	
					if (image != null) {
						addRecordedAction(null, new TTRecordedActionBuilder().setAction("output-captureScreenshot").setScreenshot(image).setUid(uid).setSupplementName(supplementName)
								.setTolerance(tolerance).setCaptureMode(captureMode).build());
					} else {
						TTLog.log("Unexpected error while capturing view screenshot");
					}
				} else {
					TTLog.log("Unable to capture screenshot, no params found in task");
				}
			} else {
				TTLog.log("Unable to capture screenshot, empty data in task");
			}
		} catch (Exception e) {
			TTLog.log("Unable to capture screenshot", e);
		}
	}

	public static void webCaptureScreenshot(Task task) {
		try {
			Map<String, Object> taskData = (Map<String, Object>) task.getData();
			if (taskData != null) {
				Map<String, String> params = (Map<String, String>) taskData.get("params");
				if (params != null) {
					String image = null;
					String tolerance = "";
	
					String uid = (String) params.get("uid");
					String supplementName = (String) params.get("supplementName");
					String locator = (String)params.get("locator");
					Locator loc = Locator.fromString(locator);
					String lc = loc.getSelectedLocator();
	
					// Find webview 
					TTNativeWebViewElement element = (TTNativeWebViewElement)TTAutomationTaskHandler.findElement("kindof=android.webkit.WebView");
					// Only the first WebView found is captured. Without one, nothing is recorded.
					if (element != null && element.getView() != null) {
						if (lc == null || "".equals(lc)) {
							image = TTScreenShot.screenshot(element.getView());
						} else {
							if (lc.startsWith("frame=")) {
								// Example: "frame={10,20,300,400}" becomes
								// ["10","20","300","400"], passed in that order. Fewer or
								// non-numeric parts throw and are caught below.
								String[] frame = lc.replaceAll("frame=", "").replace("{", "").replace("}", "").split(",");
								image = TTScreenShot.screenshotWebView(element.getView(), Integer.parseInt(frame[0]), Integer.parseInt(frame[1]),
										Integer.parseInt(frame[2]), Integer.parseInt(frame[3]));
							} else {
								image = TTScreenShot.screenshotWebView(element.getView(), lc);
							}
						}
					}
	
					if (image != null) {
						addRecordedAction(null, new TTRecordedActionBuilder().setAction("output-webCaptureScreenshot").setScreenshot(image).setUid(uid).setSupplementName(supplementName)
								.setTolerance(tolerance).build());
					} else {
						TTLog.log("Unexpected error while capturing web view screenshot");
					}
				} else {
					TTLog.log("Unable to capture screenshot, no params found in task");
				}
			} else {
				TTLog.log("Unable to capture screenshot, empty data in task");
			}
		} catch (Exception e) {
			TTLog.log("Unable to capture screenshot", e);
		}
	}

	/**
	 * Record selectItem action.
	 *
	 * @param id
	 */
	public void recordSelectItem(int id) {
		if (isRecording() && !TTTouchLocator.isEnabled()) {

			// Example: an id of 42 gives the locator "id=42".
			String lc = "id=" + Integer.toString(id);

			TTRecordedAction recordedAction = new TTRecordedActionBuilder()
													  .setAction("selectItem")
													  .setLocator(lc)
													  .build();
			TTLog.log("======> Recorded action: [selectItem locator=" + lc);
			TTRecorder.addRecordedAction(null, recordedAction);
		}
	}

	/**
	 * Records a dismiss action.
	 */
	public void recordDismiss() {
		if (isRecording() && !TTTouchLocator.isEnabled() && !TouchTestDriver.getInstance().isTouchTestWeb()) {
			// This is different than back button gesture
			String lc = "";

			TTRecordedAction recordedAction = new TTRecordedActionBuilder()
													  .setAction("dismiss")
													  .setLocator(lc)
													  .build();

			TTLog.log("======> Recorded action: [dismiss locator=" + lc + "]");
			TTRecorder.addRecordedAction(null, recordedAction);

		}
	}

	/**
	 * Method to add shake action to recorded action list.
	 */
	public static void recordShake() {
		if (isRecording() && !TTTouchLocator.isEnabled()) {

			TTMotionEventGestureRecorder.getInstance().invalidatePrecisionRecording();
			TTLog.log("recordShake:");

			TTRecordedAction recordedAction = new TTRecordedActionBuilder().setAction("shake").build();

			TTLog.log("Recorded action: [shake]");
			TTRecorder.addRecordedAction(null, recordedAction);
		}
	}

	public static void activateTouchTestLocator(Task task) {
		try {
			Map<String, Object> taskData = (Map<String, Object>) task.getData();
			if (taskData != null) {
				Map<String, String> params = (Map<String, String>) taskData.get("params");
				if (params != null) {
					String highlightColorStr = (String)params.get("action");
					String highlightColorFill = (String)params.get("output");
					String backgroundColorStr = (String)params.get("validation");
					String cmd = (String)params.get("cmd");
					String uid = (String)params.get("uid");
					String supplementName = (String)params.get("supplementName");
					String captureMode = (String)params.get("captureMode");
					// Empty strings become null, so empty and missing parameters are treated the
					// same.
					if (highlightColorStr != null && highlightColorStr.length() == 0) {
						highlightColorStr = null;
					}
					if (highlightColorFill != null && highlightColorFill.length() == 0) {
						highlightColorFill = null;
					}
					if (backgroundColorStr != null && backgroundColorStr.length() == 0) {
						backgroundColorStr = null;
					}

					// Only "enable" turns locator mode on. Any other value, or null, turns it off.
					TTTouchLocator.setEnabled(("enable".equals(cmd) ? true : false), highlightColorStr, highlightColorFill, backgroundColorStr, uid, supplementName, captureMode);
				} else {
					TTLog.log("Unable to capture screenshot, no params found in task");
				}
			} else {
				TTLog.log("Unable to capture screenshot, empty data in task");
			}
		} catch (Exception e) {
			TTLog.log("Unable to capture screenshot", e);
		}
	}

	/**
	 * Adding the locators to the recorded actions list, and then disabling locator mode
	 * 
	 * @param locators
	 * @param uid 
	 * @param supplementName 
	 */
	public static void sendLocatorsAndDeactivateTouchTestLocator(Locator locators, String uid, String supplementName) {
		if (isRecording()) {
			// Goes through addAction because addRecordedAction returns at once while locator mode
			// is enabled, which is the state during this call.
			TTRecorder.addAction(new TTRecordedActionBuilder().setAction("locatorResults").setLocators(locators).setUid(uid).setSupplementName(supplementName).build());
		}
		// Locator mode is turned off whether or not recording is active.
		TTTouchLocator.setEnabled(false, null, null, null, null, null, null);
	}


	/**
	 * Adding the screenshot to the recorded actions list.
	 * 
	 * @param image
	 * @param locators
	 * @param uid 
	 * @param supplementName 
	 */
	public static void sendScreenshotAndDeactivateTouchTestLocator(String image, Locator locators, String uid, String supplementName) {
		if (isRecording()) {
			TTRecorder.addAction(new TTRecordedActionBuilder().setAction(
				TTTouchLocator.getMode() == TTTouchLocator.TouchTestLocatorMode.TouchTestLocatorValidationWebScreenshotMode ? "output-webCaptureScreenshot" : "output-captureScreenshot"
			).setScreenshot(image).setLocators(locators).setUid(uid).setSupplementName(supplementName).build());
		}
	}

	/**
	 * Adding a disableLocator action to recorded actions list, and then disabling locator mode.
	 */
	public static void deactivateTouchTestLocator() {
		if (isRecording()) {
			// Added directly for the same reason as locatorResults: addRecordedAction ignores
			// actions while locator mode is on.
			TTRecorder.addAction(new TTRecordedActionBuilder().setAction("disableLocator").build());
		}
		TTTouchLocator.setEnabled(false, null, null, null, null, null, null);
	}

	/**
	 * When a recording is set to auto capture screenshots, schedule a task to capture screenshot.
	 */
	protected static void scheduleAutoCapture() {
		if (!autoCaptureScreenshot) {
			return;
		}

		// The single-thread executor runs captures one after another, in the order actions were
		// accepted.
		executor.submit(new Runnable() {
			public void run() {
				// Wait some amount of time for UI stabilization
				try {
					// Delay in milliseconds before capturing, taken from
					// autoCaptureScreenshotDelay, with a default of 300.
					Thread.sleep(autoCaptureDelay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (TTActivityManager.getInstance().getCurrentActivity() != null) {
					final Activity activity = TTActivityManager.getInstance().getCurrentActivity().getActivity();
					if (activity != null) {
						// Take the screenshot on UIThread
						Handler mainHandler = new Handler(activity.getMainLooper());
						// The worker thread waits here until the screenshot has been taken on the
						// main looper, and stays blocked until that posted task runs.
						final CountDownLatch latch = new CountDownLatch(1);
						final String[] outimage = new String[1];
						mainHandler.post(new Runnable() {
							public void run() {
								outimage[0] = TTScreenShot.screenshot();
								latch.countDown();
							}
						});

						// Wait on task completion
						try {
							latch.await();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// Add the recorded screenshot
						if (outimage[0] != null) {
							// Re-checked under the lock because recording may have stopped during
							// the delay and capture.
							synchronized (recordingLock) {
								if (recording) {
									TTRecorder.addAction(new TTRecordedActionBuilder().setAction("output-captureScreenshot")
											.setScreenshot(outimage[0]).setCaptureMode("viewOnly").build());
								}
							}
						}
					}
				}
			}
		});
	}

	public static void updateRecordingSetting(Task task) {
		try {
			Map<String, Object> taskData = (Map<String, Object>) task.getData();
			if (taskData != null) {
				Map<String, String> params = (Map<String, String>) taskData.get("params");
				if (params != null) {
					String captureScreenshot = (String)params.get("autoCaptureScreenshot");
					String screenshotCaptureDelay = (String)params.get("autoCaptureScreenshotDelay");

					// Boolean.valueOf treats null or any text other than "true" as false.
					autoCaptureScreenshot = Boolean.valueOf(captureScreenshot);
					// A missing or non-numeric delay throws here and is caught below.
					// autoCaptureScreenshot has already been updated by then, and the previous
					// delay stays in place.
					autoCaptureDelay = Long.valueOf(screenshotCaptureDelay);
				} else {
					TTLog.log("Unable to initialize auto capture, no params found in task");
				}
			} else {
				TTLog.log("Unable to initialize auto capture, empty data in task");
			}
		} catch (Exception e) {
			TTLog.log("Unable to capture screenshot", e);
		}
	}

	public static void resetRecordingSetting() {
		autoCaptureScreenshot = false;
		autoCaptureDelay = 300;
	}

	/**
	 * Method to record a Pan action.
	 * 
	 * @param view
	 * @param hitViewLocator
	 * @param tapX
	 * @param tapY
	 * @param precision
	 */
	public static void recordPanWithOptions(View view, Locator hitViewLocator, float tapX, float tapY, String precision) {
		recordOffsetAction(view, hitViewLocator, tapX, tapY, precision, "pan");		
	}

	/**
	 * Method to record a TapPan action.
	 * 
	 * @param view
	 * @param hitViewLocator
	 * @param tapX
	 * @param tapY
	 * @param precision
	 */
	public static void recordTapPanWithOptions(View view, Locator hitViewLocator, float tapX, float tapY, String precision) {
		recordOffsetAction(view, hitViewLocator, tapX, tapY, precision, "tapPan");		
	}

	/**
	 * Method to record an action with offset.
	 * @param view
	 * @param locator
	 * @param tapX
	 * @param tapY
	 * @param precision
	 * @param action
	 */
	private static void recordOffsetAction(View view, Locator locator, float tapX, float tapY, String precision, String action) {
		if (isRecording() && !TTTouchLocator.isEnabled()) {
			// Build the action
			TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
			Map<String, String> options = new HashMap<>();
			options.put("precision", precision);
			// The offset is formatted as "x,y", for example 12.5,40.0.
			options.put("tapOffset", tapX + "," + tapY);
			TTRecordedAction recordedAction = builder.setAction(action)
													 .setLocator(locator.toLocatorString())
													 .setPrecision(precision)
													 .setOffset(tapX + "," + tapY)
													 .build();

			TTLog.log("Recorded action: [" + action + ", locator: " + locator.toLocatorString() + ", options: " +
					options + "]");

			// Add the action
			TTRecorder.addRecordedAction(view, recordedAction);
		}
	}

	/**
	 * Method to record a Tap action.
	 * 
	 * @param view
	 * @param hitViewLocator
	 * @param tapOffset
	 * @param precision
	 * @param duration
	 * @param tapCount
	 */
	public static void recordTapWithOptions(View view, Locator hitViewLocator,
											PointF tapOffset, String precision, final float duration, int tapCount) {
		if (isRecording() && !TTTouchLocator.isEnabled()) {

			// Ignore onClick for webView when in recording
			if (TouchTestDriver.getInstance().isTouchTestWeb() && !(view instanceof WebView)) {
				// In TouchTest web mode only WebView taps are recorded, and they record as click.
				return;
			}

			// Storing the view to be used while copying motion events during recording.
			TTMotionEventGestureRecorder.getInstance().setRecordingView(view);

			// Build the action
			TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
			Map<String, String> options = new HashMap<>();

			options.put("duration", String.valueOf(duration));
			if (tapOffset != null) {
				options.put("tapOffset", tapOffset.x + "," + tapOffset.y);
			}
			options.put("tapCount", String.valueOf(tapCount));
			// Always single touch. A tapCount of 2 turns a native tap into doubleTap.
			options.put("touchCount", "1");
			TTRecordedAction recordedAction = builder.setAction(TouchTestDriver.getInstance().isTouchTestWeb() ? "click" :
													             (tapCount == 2 ? "doubleTap" : "tap"))
											   .setLocator(hitViewLocator.toLocatorString())
											   .setOptions(options)
											   .setPrecision(precision)
											   .build();

			TTLog.log("Recorded action: [tap, locator: " + hitViewLocator.toLocatorString() + ", options: " +
					options + "]");

			// Add the action
			TTRecorder.addRecordedAction(view, recordedAction);
		}
	}

	/**
	 * Method to add the pending type
	 */
	public static void recordPendingType() {
		// Added through addAction, so it skips the recording check and the type grouping done by
		// addRecordedAction. The recording list must already exist.
		TouchTestDriver webJavaScriptEvaluator = TouchTestDriver.getInstance();
		TTLog.log("Record PendingType: value: " + webJavaScriptEvaluator.getPendingTypeValue() +
				", locator: " + webJavaScriptEvaluator.getPendingTypeLocator() + ", isPassword: " +
				webJavaScriptEvaluator.isPendingTypePassword());
		// Build & add the action
		addAction(new TTRecordedActionBuilder()
				.setAction(webJavaScriptEvaluator.isTouchTestWeb() ? "type" : (webJavaScriptEvaluator.isPendingTypePassword() ? "webTypePassword" : "webType"))
				.setLocator(webJavaScriptEvaluator.getPendingTypeLocator()).setValue(webJavaScriptEvaluator.getPendingTypeValue()).build());
		webJavaScriptEvaluator.clearPendingType();
	}


	/**
	 * Holds the groupable actions for the purpose of handling text-based event actions.
	 *
	 */
	private static class TTPendingAction {

		private View source;
		private TTRecordedAction action;

		public TTPendingAction(View src, TTRecordedAction act) {
			this.source = src;
			this.action = act;
		}

		public View getSource() {
			return source;
		}

		public TTRecordedAction getAction() {
			return action;
		}
	}
}
