/*
 * Records a tester's interactions with the app under test as a queue of TTRecordedAction objects
 * for the server. Injected listeners call the static record methods, which do nothing unless
 * recording is on and touch-locator mode is off. Each one derives a locator through
 * getLocatorForView's ordered strategies and hands the built action to addRecordedAction. That
 * method appends to the shared queue under s_recordingLock, holding typing back as one pending
 * action until another action or stopRecording flushes it. getRecordedActions drains the queue,
 * and auto capture can add delayed screenshots from one worker thread.
 */
package com.dalnonex.android.touchtest.recording;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TTDevice;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTR;
import com.dalnonex.android.touchtest.TTScreenShot;
import com.dalnonex.android.touchtest.TTXmlResourceParser;
import com.dalnonex.android.touchtest.automation.TTLocator;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.recording.gestures.TTGestureManager;
import com.dalnonex.android.touchtest.recording.listener.widget.AbsListView.TTOnScrollListener;
import com.dalnonex.android.touchtest.recording.listener.widget.AdapterView.TTOnItemClickListener;
import com.dalnonex.android.touchtest.taskhandler.TTDataTransporter;
import com.dalnonex.android.touchtest.taskhandler.TTViewChange;
import com.dalnonex.android.touchtest.taskhandler.Task;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocator;
import com.dalnonex.android.utils.RecursiveViewIterator;
import com.dalnonex.android.utils.TTDialogHelper;
import com.dalnonex.android.utils.TTViewChangeListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TTRecorder
{
	/**
	 * Eagerly created singleton; the private constructor picks the attach listener once, so every
	 * caller of getInstance shares that listener, the visited-layout list and the per-key event
	 * map.
	 */
	static private TTRecorder                         instance              = new TTRecorder();
	/**
	 * Guards recording, recordedActions and pendingAction; every read or change of the queue in
	 * this class goes through this lock, including the ones made from the screenshot worker
	 * thread.
	 */
	static private final Object                       s_recordingLock       = new Object();
	private static boolean                            recording             = false;
	/**
	 * Queue of finished actions, created fresh by initializeRecording and emptied each time
	 * getRecordedActions copies it out; it stays null until the first recording starts.
	 */
	private static Collection<TTRecordedAction>       recordedActions;
	/**
	 * Holds the latest "type" action and its source view until a different view or a non-type
	 * action shows the typing is over.
	 */
	private static TTPendingAction                    pendingAction;
	/**
	 * Set to true by the first non-type action that reaches the queue; until then
	 * "waitForViewChange" actions are dropped. No method here sets it back to false.
	 */
	private static boolean                            didRecordAnAction     = false;
	/**
	 * Weak-keyed maps used as sets, with null values; an entry disappears once its Editable or
	 * EditText is no longer referenced elsewhere, and each map is synchronized on itself by the
	 * accessors below.
	 */
	private static Map<Editable, Object>              s_editableElements    = new WeakHashMap<Editable, Object>();
	private static Map<EditText, Object>              s_editTextElements    = new WeakHashMap<EditText, Object>();
	/**
	 * Per-view sets of listeners this recorder installed; both the view keys and the listeners
	 * inside each set are held weakly.
	 */
	private static Map<View, Set<Object>>             s_installedListeners  = new WeakHashMap<View, Set<Object>>();
	/**
	 * Registered with TTViewChange only while recording, so view changes are turned into
	 * "waitForViewChange" actions between initializeRecording and stopRecording.
	 */
	private static TTViewChangeListener               s_viewChangeListener  = new TTViewChangeListener() {
		                                                                    	public void onViewChange() {
		                                                                    		TTRecorder.getInstance().respondToViewChange();
		                                                                    	}
	                                                                        };
	/**
	 * TabHosts that had tabs added, held weakly; readers and writers of this list synchronize on
	 * s_tabHostElementLock.
	 */
	public static List<WeakReference<TabHost>> 		    s_tabHostElements 	  = new ArrayList<WeakReference<TabHost>>();
	public static final Object            			  s_tabHostElementLock 		= new Object();
	
	/**
	 * Returns the first installed listener for the view that is an instance of listenerClass, or
	 * null when the view has none.
	 */
	public Object getInstalledListenerOfType(View view, Class<?> listenerClass){
		return getListenerFromSet(getInstalledListeners(view), listenerClass);
	}
	
	/**
	 * Linear scan using isInstance, so a subclass of listenerClass also matches; a null set yields
	 * null.
	 */
	private Object getListenerFromSet(Set<Object> listeners, Class<?> listenerClass){
		if (listeners == null)
			return null;
		
		for (Object listener : listeners)
		{
			if (listenerClass.isInstance(listener))
			{
				return listener;
			}			
		}
		
		return null;		
	}
	
	public Set<Object> getInstalledListeners(View view){
		return s_installedListeners.get(view);
	}
	
	/**
	 * Returns true only when the listener was added. It returns false for a null view or listener,
	 * or when the view already holds a listener that is an instance of the new listener's class,
	 * so at most one listener per class is kept.
	 */
	public boolean setInstalledListener(View view, Object newListener){
		
		if (view == null || newListener == null)
			return false;
		
		//check to see if this View is already in the map
		if (!s_installedListeners.containsKey(view))
		{		
			// The set is backed by a WeakHashMap so a listener no longer referenced by the view
			// drops out on its own.
			Set<Object> listeners = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
			listeners.add(newListener);
			s_installedListeners.put(view, listeners);
			return true;
		} else {
			Set<Object> listeners = getInstalledListeners(view);
			// Duplicate check by the new listener's runtime class, not by identity.
			Object currentListener = getListenerFromSet(listeners, newListener.getClass());
			
			if (currentListener == null){
				listeners.add(newListener);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Only a weak reference is stored so the list does not keep a finished activity's TabHost
	 * alive.
	 */
	public static void addTabHostElement(TabHost tabHost)
    {
		TTLog.log("Adding the weak reference of TabHost object on which addTab was called.");
        synchronized (s_tabHostElementLock)
        {
        	s_tabHostElements.add(new WeakReference<TabHost>(tabHost));
        }
    }
	
	/**
	 * Removes every entry whose referent is the same object as tabHost, compared by identity.
	 */
	public static void removeTabHostElement(TabHost tabHost)
    {
		TTLog.log("Removing the weak reference of TabHost object on which addTab was called.");
        synchronized (s_tabHostElementLock)
        {
        	// Matches are gathered first and removed afterwards, because removing inside the
        	// for-each loop would throw ConcurrentModificationException.
        	ArrayList<WeakReference<TabHost>> toRemove = new ArrayList<WeakReference<TabHost>>(); 
        	for(WeakReference<TabHost> host : s_tabHostElements){
        		if (host.get() == tabHost)
        		{
        			toRemove.add(host);
        		}
        	}
        	for (WeakReference<TabHost> host : toRemove) {
				s_tabHostElements.remove(host);
			}
        }
    }
	
	/**
	 * Last KeyEvent seen per key code, used by dispatchKeyEvent to skip the same event object when
	 * it arrives a second time.
	 */
	private HashMap<Integer, KeyEvent> lastKeycodeEvent = new HashMap<Integer, KeyEvent>();
    /**
     * Created lazily by addListView; returns null until the first list view is added.
     */
    private Collection<ListView> listViews;
    private TTAttachListener attachListener;

	/**
	 * On API level 11 and above the attach listener class is loaded by name through reflection;
	 * older devices get the base TTRecorderAttachListener directly.
	 */
	private TTRecorder() 
	{
		this.visitedLayouts = new ArrayList<String>();
		
		// From API level 11 on, the attach listener is loaded by reflection
		if (TTDevice.getAPILevel() >= 11)
		{
			try
			{
				// The loaded class must be a TTRecorderAttachListener subclass with a public
				// no-argument constructor; otherwise asSubclass or getConstructor throws and the
				// catch below runs.
				Class<?> clazz = Class.forName("com.dalnonex.android.touchtest.recording.TTRecorderAttachListener11");
				Class<? extends TTRecorderAttachListener> runClass =  clazz.asSubclass(TTRecorderAttachListener.class);
				Constructor<? extends TTRecorderAttachListener> ctor = runClass.getConstructor();
				setTTAttachListener(ctor.newInstance());
			}
			catch (Exception e) 
			{
				// On any reflection failure the error is logged and no attach listener is set by
				// this constructor.
				TTLog.logInfo("Unable to start the app using TTD", e);
				e.printStackTrace();
			}
		}
		else
		{
			setTTAttachListener(new TTRecorderAttachListener());
		}
	}
	
	/**
	 * Replaces the listener that injectAppropriateListeners uses for every visited view.
	 */
	public void setTTAttachListener(TTAttachListener listener)
	{
	    attachListener = listener;
	}

	public static TTRecorder getInstance()
	{
		return instance;
	}
	
	/**
	 * Writes the flag without taking s_recordingLock, unlike startRecording and stopRecording.
	 */
	public static void setIsRecording(boolean isRecording)
	{
		recording = isRecording;
	}

	public Collection<ListView> getListViews() 
	{
		return listViews;
	}
	
	/**
	 * Duplicates are allowed; the same ListView added twice appears twice.
	 */
	public void addListView(ListView listView)
	{
		if(listViews == null)
		{
			listViews = new ArrayList<ListView>();
		}
				
		listViews.add(listView);
	}
	
	public static boolean isRecording()
	{
		synchronized (s_recordingLock)
		{
			return recording;
		}
	}

	/**
	 * Starting while already recording keeps the current queue and only reapplies the task's
	 * settings; both paths then send the settings back on a new thread.
	 */
	public static void startRecording(Map<String,String> settings, Task task)
	{
		TTLog.log("Start Recording, isRecording=" + recording);
		
		synchronized (s_recordingLock)
		{
			// A second start request must not reset recordedActions, or actions not yet collected
			// would be lost.
			if(!recording)
			{
				TTRecorder.initializeRecording();
			}
						
			// Settings are applied on every start request, even when recording was already
			// running.
			TTRecorder.updateRecordingSetting(task);
			
			//send setting back to the server
			TTDataTransporter dataTransporter = new TTDataTransporter(settings, "Recording");
			// The transfer runs on its own thread so the caller does not wait on network work
			// while holding s_recordingLock.
			new Thread(dataTransporter).start();
		}
	}
	
	/**
	 * Does not take s_recordingLock itself; startRecording calls it while holding the lock. It
	 * replaces the queue, so any actions not yet collected are discarded.
	 */
	public static void initializeRecording()
	{
		recording       = true;
		recordedActions = new ArrayList<TTRecordedAction>();

		// Turns later view changes into "waitForViewChange" actions through respondToViewChange.
		TTViewChange.getInstance().addListener(s_viewChangeListener);
		TTScrollableViewHelper.getInstance(); // Make an instance of this beforehand
	}
	
	/**
	 * No-op when not recording. Otherwise it unhooks view-change events, flushes any buffered
	 * typing, and appends a "recordingStopped" marker so the server sees the end of the session
	 * after the last action.
	 */
	public static void stopRecording()
	{
		synchronized (s_recordingLock) 
		{
			if(recording)
			{
				TTLog.log("Stopping Recording.");
				recording = false;
				
				TTViewChange.getInstance().removeListener(s_viewChangeListener);
				
				// The pending typing action has to be flushed here, since no further action will
				// arrive to push it into the queue.
				if(pendingAction != null)
				{
					recordedActions.add(pendingAction.getAction());
					pendingAction = null;
				}
				
				// The marker goes after the flushed typing so the queue keeps the order in which
				// things happened.
				TTRecordedActionBuilder resultsBuilder = new TTRecordedActionBuilder();
				TTRecordedAction locatorResults = resultsBuilder.setAction("recordingStopped").build();
				
				recordedActions.add(locatorResults);
			}
		}
	}
	
	/**
	 * Called from the view-change listener. It records only while recording and outside
	 * touch-locator mode, and addRecordedAction may still drop the action if nothing has been
	 * recorded yet.
	 */
	public void respondToViewChange()
	{
	    if (isRecording()
	            && !TTTouchLocator.isEnabled())
	    {
	        TTLog.log("View changed during recording");

	        TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
	        TTRecordedAction action = builder.setAction("waitForViewChange").build();

	        TTLog.log("Recorded action: " + action.toString()); 

	        addRecordedAction(null, action);
	    }
	}
	
	/**
	 * Central entry for all recorded actions. It drops everything in touch-locator mode, logs and
	 * ignores calls when not recording, buffers "type" actions per source view, and triggers an
	 * optional screenshot after each accepted action.
	 */
	public static void addRecordedAction(View source, TTRecordedAction action)
	{
	    if (TTTouchLocator.isEnabled())
	    {
	        // Locator mode is enabled, so no actions will be recorded
	        return;
	    }
	    
		synchronized (s_recordingLock)
	    {
	        if (recording)
	    	{
	    		// View changes that arrive before any real action has been queued are skipped.
	    		if(action.getAction().equals("waitForViewChange") && !didRecordAnAction)
	    		{
	    			// We want to ignore these "waitForViewChange" actions that happen while the app is starting
	    			return;
	    		}
	    		
	    		// We have to treat the "type" action a little differently (since we 
	    		// want to consume events for multiple views as long as the user is 
	    		// typing in one view; but we don't want start composing the TYPE 
	    		// action until we're sure that we switched views).
	    		if(action.getAction() == "type")
	    		{
	    			// The first keystroke of a session opens a pending action for this view.
	    			if(pendingAction == null)
	    			{
	    			    TTLog.log("Initiating a new TYPE action.");
	    				// The source view is kept so the next call can tell whether the user is
	    				// still typing in the same field.
	    				pendingAction = new TTPendingAction(source, action);
	    			}
	    			else if(pendingAction.getSource() == source)
	    			{
	    			    TTLog.log("Updating the current TYPE action.");
	    				// Same view again: the new action replaces the old one, so only the latest
	    				// full text survives. For example, typing "ab" queues nothing yet and
	    				// leaves one pending action whose text is "ab".
	    				pendingAction = new TTPendingAction(source, action);
	    			}
	    			else
	    			{
	    			    TTLog.log("Previous TYPE action has completed; starting a new one.");
	    				// A different view received typing, so the previous field's final text is
	    				// queued before a new pending action starts.
	    				recordedActions.add(pendingAction.getAction());
	    				pendingAction = new TTPendingAction(source, action);
	    			}
	    		}
	    		else
	    		{
	    			// Any non-type action ends the current typing; the pending action is queued
	    			// first so it precedes the action that ended it.
	    			if(pendingAction !=  null)
	    			{
	    				TTLog.log("Moving pending action: " + pendingAction + " to Recorded queue");
	    				recordedActions.add(pendingAction.getAction());
	    				pendingAction = null;
	    				didRecordAnAction = true;
	    			}
	    			recordedActions.add(action);
	    			didRecordAnAction = true;
	    			TTLog.log("Recorded action: " + action);
	    		}
	    		
	    		// Runs for buffered typing too, not only for queued actions; it returns at once
	    		// unless auto capture is on.
	    		TTRecorder.captureScreenshot();
	    	} else {
	            // Reached when recording is off; the action is discarded.
	            TTLog.log("addRecordedAction() called while recording is not enabled!");
	    	}
	    }
	}
	
	/**
	 * Drains the queue: the caller gets a snapshot of the actions and the shared queue is cleared
	 * under the same lock, so each action is handed out once. Before the first recording it
	 * returns an empty list. A pending typing action is not included until it is flushed.
	 */
	public static Collection<TTRecordedAction> getRecordedActions()
	{
		synchronized (s_recordingLock)
		{
			Collection<TTRecordedAction> recordedActionsCopy = new ArrayList<TTRecordedAction>();
			if(recordedActions != null)
			{
				recordedActionsCopy.addAll(recordedActions);
				recordedActions.clear();
			}
			
			return recordedActionsCopy;
		}
	}
	
	/**
	 * Names of included layouts already processed by injectListeners; entries are added after an
	 * include is processed and no method here removes them.
	 */
	private Collection<String> visitedLayouts;
	private Context applicationContext;
	
	/**
	 * Parses the layout's XML to find TextView, EditText, ScrollView and NumberPicker elements,
	 * finds each one by its resource id in the activity, and injects listeners into it. It then
	 * recurses into included layouts that have not been visited yet.
	 */
	public void injectListeners(int layoutResourceID,Activity activity)
	{
		TTLog.log("injectListeners on layout: id=" + layoutResourceID);

		// The application context is cached from the first activity and reused for resource
		// lookups on later calls.
		if(applicationContext == null)
		{
			this.applicationContext = activity.getApplicationContext();
		}
		
		//----------------------
		// traverse TextView
		XmlResourceParser layoutParser = applicationContext.getResources().getLayout(layoutResourceID);
		
		
		String layoutFileName          = TTR.getString("layout", layoutResourceID);
		TTLog.log("layoutFileName="+layoutFileName);
		
		// Element ids come from the layout XML and are resolved with findViewById, so ids missing
		// from the current activity give null views.
		Collection<Integer> textViewResIDs = TTXmlResourceParser.getElementsByTagName(layoutParser, new String[]{"TextView", "EditText"});
		for (Integer textViewResID : textViewResIDs)
		{
			TextView textView = ((TextView) activity.findViewById(textViewResID));
			injectAppropriateListeners(textView);
		 }
		
		//-----------------------
		// traverse ScrollView
		layoutParser  = applicationContext.getResources().getLayout(layoutResourceID);
		// A fresh parser is opened for each pass because the previous scan has already read the
		// first parser to its end.
		Collection<Integer> scrollViewResIDs = TTXmlResourceParser.getElementsByTagName(layoutParser, new String[]{"ScrollView"});
			
		for (Integer scrollViewID : scrollViewResIDs)
		{
			ScrollView scrollView     = ((ScrollView) activity.findViewById(scrollViewID));
			injectAppropriateListeners(scrollView);
		}
		
		//-----------------------
		// traverse NumberPicker
		layoutParser  = applicationContext.getResources().getLayout(layoutResourceID);
		Collection<Integer> numberPickerResIDs = TTXmlResourceParser.getElementsByTagName(layoutParser, new String[]{"NumberPicker"});
			
		for (Integer numberPickerID : numberPickerResIDs)
		{
			// NumberPicker ids are cast to LinearLayout here, so the view found must be a
			// LinearLayout or the cast throws.
			LinearLayout numberPicker     = ((LinearLayout) activity.findViewById(numberPickerID));
			injectAppropriateListeners(numberPicker);
		}

		//-----------------------
		// traverse included layout
		layoutParser  = applicationContext.getResources().getLayout(layoutResourceID);
		// Returns the names of layouts pulled in by include tags; each is matched below against
		// the field names of the app's R.layout class.
		Collection<String> includedLayouts = TTXmlResourceParser.getIncludedLayouts(layoutParser);
		
		for (String includedLayout : includedLayouts)
		{
			// layout filename, Take out extension and ID the corresponding resource ID
			try 
			{
				Class<?> RClass = TTR.getRInnerClass("layout");
				
				// Walks every declared field of the R.layout class looking for the one named after
				// the included layout.
				for (Field field: RClass.getDeclaredFields())
				{
					int includedLayoutResourceID = -1;
					
					// The visited check stops an include from being processed twice, which also
					// prevents endless recursion when layouts include each other.
					if(field.getName().equals(includedLayout) && !visitedLayouts.contains(includedLayout))
					{
						
						// R fields are static, so getInt ignores the object argument and reads the
						// resource id.
						includedLayoutResourceID  = (field.getInt(RClass));
						
						if(includedLayoutResourceID != -1)
						{
							injectListeners(includedLayoutResourceID, activity);
						}
						// The name is recorded after the recursive call, so the included layout's
						// own includes are handled inside that call.
						visitedLayouts.add(includedLayout);
					}
				}
			} catch (ClassNotFoundException cnfe) {
				cnfe.printStackTrace();
			} catch (IllegalArgumentException iarge) {
				iarge.printStackTrace();
			} catch (IllegalAccessException iacce) {
				iacce.printStackTrace();
			}
		}
	}

	/**
	 * Wraps the list's click listener so clicks are recorded while the app's own listener still
	 * receives them. A list that already has a TTOnItemClickListener is left as it is, so repeated
	 * calls do not nest wrappers.
	 */
	public void injectListeners(ListView listView)
	{
	    if (listView == null)
	    {
	        TTLog.log("Encountered null list view while trying to inject listeners.");
	        return;
	    }
	    
		TTLog.log("injectListeners on listView: " + listView);

		// Determine if the current listener is already a TouchTest listener
		AdapterView.OnItemClickListener listener = listView.getOnItemClickListener();
		// With no existing listener the wrapper is given null as the listener to forward to.
		if(listener == null)
		{
			listView.setOnItemClickListener(new TTOnItemClickListener((AdapterView<?>) listView, null));
		} else if(!(listener instanceof TTOnItemClickListener))
		{
			// The app's listener is passed into the wrapper, which is then installed in its place.
			listView.setOnItemClickListener(new TTOnItemClickListener((AdapterView<?>) listView, listener));
		}

		// The scroll listener is replaced unconditionally, so any scroll listener already on the
		// list is overwritten.
		listView.setOnScrollListener(new TTOnScrollListener(listView));
	}

	/**
	 * Visits the view and its descendants in the order RecursiveViewIterator yields them and lets
	 * the attach listener install listeners on each one. The walk ends early once the attach
	 * listener reports isOverTraversingView.
	 */
	public void injectAppropriateListeners(View view) 
	{
		RecursiveViewIterator viewIterator = new RecursiveViewIterator(view);
		// The map of onClick methods declared in XML is fetched once and shared by every view
		// visited in this walk.
		Map<Integer, String> methodsByXML = TTXmlResourceParser.getOnClickMethods();
		
		while(viewIterator.hasNext())
		{
			View nextView = viewIterator.next();
			attachListener.attachAppropriateListener(nextView, methodsByXML);
			if (attachListener.isOverTraversingView())
			{
				break;
			}
		}
	}
	
	/**
	 * Maps hardware keys to actions: MENU to "menu", BACK to "back", and SEARCH or ENTER to
	 * "keyboardReturn"; other keys are ignored. Key-down records only long presses; key-up records
	 * the press unless it was cancelled. Example: a short BACK press records nothing on down and
	 * "back" on up.
	 */
	public void dispatchKeyEvent(KeyEvent event)
	{
		if (isRecording() && !TTTouchLocator.isEnabled())
		{
			int action = event.getAction();
			int keyCode = event.getKeyCode();
			int flags = event.getFlags();
			String actionString;
			
			// Ignore a KeyEvent that was already handled for this key code
			KeyEvent lastEvent = lastKeycodeEvent.get(keyCode);
			// Compares by object identity, so only the very same KeyEvent instance delivered twice
			// is skipped; a new event for the same key is processed.
			if (lastEvent != null && lastEvent == event)
			{
				return;
			}
			
			// The event is remembered before the key-code filter, so unsupported keys are tracked
			// as well.
			lastKeycodeEvent.put(keyCode, event);
			
			
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_MENU:
					actionString = "menu";
					break;
					
				case KeyEvent.KEYCODE_BACK:
					actionString = "back";
					break;
					
				case KeyEvent.KEYCODE_SEARCH:  // Search key button
				case KeyEvent.KEYCODE_ENTER:
					actionString = "keyboardReturn";
					break;
				default:
					// Unsupported key button 
					return;
			}

			Map<String, String> options = new HashMap<String, String>();
			
			// The switch on the key-down or key-up state decides whether and when an action is
			// recorded; options stays empty except for long presses.
			switch (action)
			{
				case KeyEvent.ACTION_DOWN:
					TTLog.log(Integer.toString(keyCode) + " button down");
					// Long-press key-down events are recorded immediately as "longPress" with the
					// key code in options, for example keyCode=4 for BACK.
					if ((flags & KeyEvent.FLAG_LONG_PRESS) > 0)
					{
						actionString = "longPress";
						options.put("keyCode", Integer.toString(keyCode));
						TTLog.log(Integer.toString(keyCode) + " button long pressed");
						TTRecordedAction recordedAction = new TTRecordedActionBuilder().setAction(actionString).setLocator("").setOptions(options).build();
						
						TTLog.log("Recorded action: " + recordedAction.toString());

						addRecordedAction(null, recordedAction);
					}
					break;
					
				case KeyEvent.ACTION_UP:
					// A cancelled key-up ends without recording anything.
					if ((flags & KeyEvent.FLAG_CANCELED) > 0)
					{
						break;
					}
					
					// A key-up that still carries the long-press flag is also recorded as
					// "longPress" with the key code.
					if ((flags & KeyEvent.FLAG_LONG_PRESS) > 0)
					{
						actionString = "longPress";
						options.put("keyCode", Integer.toString(keyCode));
					}

					TTLog.log(Integer.toString(keyCode) + " button pressed");
					TTRecordedAction recordedAction = new TTRecordedActionBuilder().setAction(actionString).setLocator("").setOptions(options).build();
					
					TTLog.log("Recorded action: " + recordedAction.toString());

					addRecordedAction(null, recordedAction);
					break;	
					
				// Repeated key events are logged only; no action is recorded.
				case KeyEvent.ACTION_MULTIPLE:
					TTLog.log(Integer.toString(keyCode) + " button pressed multiple");
					break;
			}
		}
	}
	
	/**
	 * Tracks an EditText weakly; the entry vanishes when the EditText is no longer referenced
	 * elsewhere.
	 */
	public static void addEditTextElement(EditText editText) 
	{
		synchronized (s_editTextElements)
		{
		    s_editTextElements.put(editText, null);
		}
	}
   
	public static boolean hasEditTextElement(EditText editText)
	{
		synchronized (s_editTextElements)
		{
		    return s_editTextElements.containsKey(editText);
		}
	}
	
	public static void removeEditTextElement(EditText editText)
	{
		synchronized (s_editTextElements)
		{
		    s_editTextElements.remove(editText);
		}
	}
	

	/**
	 * Same weak-set bookkeeping as the EditText methods above, but for Editable objects.
	 */
	public static void addEditableElement(Editable editable) 
	{
		synchronized (s_editableElements)
		{
		    s_editableElements.put(editable, null);
		}
	}
   
	public static boolean hasEditableElement(Editable editable)
	{
		synchronized (s_editableElements)
		{
		    return s_editableElements.containsKey(editable);
		}
	}
	
	public static void removeEditableElement(Editable editable)
	{
		synchronized (s_editableElements)
		{
		    s_editableElements.remove(editable);
		}
	}
	
	/**
	 * Records a keyboard return tied to the view that received it. Passing the view as source lets
	 * addRecordedAction decide whether pending typing on that view must be flushed first.
	 */
	public static void recordKeyboardReturn(View view)
	{
		// Verify we're recording an event...
		if(isRecording() && !TTTouchLocator.isEnabled())
		{
			TTLog.log("recordKeyboardReturn on view:" + view);

			// The "keyboardReturn" action is passed along so locator strategies that depend on the
			// action can use it.
			String locator = getLocatorWithRecursion(view, true, "keyboardReturn");

			// Create the TTRecordedAction using the TTRecordedActionBuilder
			TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
			TTRecordedAction recordedAction = builder.setAction("keyboardReturn").setLocator(locator).build();
			
			TTLog.log("Recorded action: [keyboardReturn, locator: " + locator + "]");
			
			addRecordedAction(view, recordedAction);
		}
	}
	
	/**
	 * Records a tap with a locator found recursively, where child views may supply the locator.
	 * The gesture manager's precision recording for the view is invalidated first.
	 */
	public static void recordTapWithOptions(View view, Map<String, String> options)
	{
		// Verify we're recording an event...
		if(isRecording() && !TTTouchLocator.isEnabled())
		{
			// Called before the locator lookup, under the same recording and touch-locator
			// conditions as the rest of the method.
			TTGestureManager.getInstance().invalidatePrecisionRecording(view);

		    TTLog.log("recordTapWithOptions on view:" + view + ", with options:" + options);

		    String locator = getLocatorWithRecursion(view, true, "tap");

		    // Create the TTRecordedAction using the TTRecordedActionBuilder
		    TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
		    TTRecordedAction recordedAction = builder.setAction("tap").setLocator(locator).setOptions(options).build();

		    TTLog.log("Recorded action: [tap, locator: " + locator + ", options: " + options +  "]");

		    addRecordedAction(view, recordedAction);
		}
	}

	public static void recordDoubleTapWithOptions(View view, Map<String, String> options)
	{
		// Verify we're recording an event...
		if(isRecording() && !TTTouchLocator.isEnabled())
		{
			TTGestureManager.getInstance().invalidatePrecisionRecording(view);

		    TTLog.log("recordDoubleTapWithOptions on view:" + view + ", with options:" + options);

		    String locator = getLocatorWithRecursion(view, true, "doubleTap");

		    // Create the TTRecordedAction using the TTRecordedActionBuilder
		    TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
		    TTRecordedAction recordedAction = builder.setAction("doubleTap").setLocator(locator).setOptions(options).build();

		    TTLog.log("Recorded action: [doubleTap, locator: " + locator + ", options: " + options + "]");

		    addRecordedAction(view, recordedAction);
		}
	}

	public static void recordLongPressWithOptions(View view, Map<String, String> options)
	{
		// Verify we're recording an event...
		if(isRecording() && !TTTouchLocator.isEnabled())
		{
			TTGestureManager.getInstance().invalidatePrecisionRecording(view);

		    TTLog.log("recordLongPressWithOptions on view:" + view + ", with options:" + options);

		    String locator = getLocatorWithRecursion(view, true, "longPress");

		    // Create the TTRecordedAction using the TTRecordedActionBuilder
		    TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
		    TTRecordedAction recordedAction = builder.setAction("longPress").setLocator(locator).setOptions(options).build();

		    TTLog.log("Recorded action: [longPress, locator: " + locator + ", options: " + options +  "]");

		    addRecordedAction(view, recordedAction);
		}
	}
	
	/**
	 * Swipe actions carry a precision map and an empty direction rather than options.
	 */
	public static void recordSwipeWithPrecision(View view, Map<String, String> precision)
	{
		// Verify we're recording an event...
		if(isRecording() && !TTTouchLocator.isEnabled())
		{
		    String locator = getLocatorWithRecursion(view);

		    TTLog.log("recordSwipeWithOptions on view:" + view + ", with precision:" + precision);

		    TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
		    // Direction is set to an empty string; the gesture details travel in the precision
		    // map.
		    TTRecordedAction recordedAction = builder.setAction("swipe").setLocator(locator).setDirection("").setPrecision(precision).build();

		    addRecordedAction(view, recordedAction);
		}
	}
	
	/**
	 * The options argument is logged only; the recorded options are the EditText's full current
	 * text, so each keystroke produces an action holding the whole field content.
	 */
	public static void recordTypeWithOptions(EditText view, Map<String, String> options)
	{
		// Verify we're recording an event...
		if(isRecording() && !TTTouchLocator.isEnabled())
		{
			TTLog.log("recordTypeWithOptions on view:" + view + ", with options:" + options);

			// Create the TTRecordedAction using the TTRecordedActionBuilder
			String locator = getLocatorWithRecursion(view);

			TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
			// Because each call carries the complete text, addRecordedAction can safely keep only
			// the latest action per view.
			TTRecordedAction recordedAction = builder.setAction("type").setLocator(locator).setOptions(view.getText().toString()).build();

			TTLog.log("Recorded action: [type, locator: " + locator + ", options: " + options +  "]");

			addRecordedAction(view, recordedAction);
		}
	}
	
	/**
	 * Records the list's first visible row as a scroll target, picking the best description
	 * available. It uses the first child's text if it is a TextView; otherwise the text of the
	 * first leaf reached by always taking first children; otherwise that child's locator or the
	 * row position.
	 */
	public static void recordScrollToVisible(AbsListView view)
	{
		// Verify we're recording an event...
		if(isRecording() && !TTTouchLocator.isEnabled())
		{ 
			// Selecting the first visible position snaps the list to that row before its first
			// child is inspected.
			view.setSelection(view.getFirstVisiblePosition());
			// The action locator is always "//" followed by the list's class name; only the
			// options change between the branches below.
			if(view.getChildAt(0) instanceof TextView){
				TextView childView = (TextView) view.getChildAt(0);
				String options = "text=" + childView.getText();
				TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
				TTRecordedAction recordedAction = builder.setAction("scrollToVisible").setLocator("//" + view.getClass().getName()).setOptions(options).build();
				TTLog.log("======> Recorded action: [scrollToVisible//" + view.getClass().getName() + ", " + options + "]");
				addRecordedAction(view, recordedAction);
            } else {
                View v = view.getChildAt(0);
                // Descends through first children until a non-ViewGroup or an empty ViewGroup is
                // reached, and v is null in the latter case.
                while (v != null && v instanceof ViewGroup)
                {
                    ViewGroup child = (ViewGroup)v;
                    if (child.getChildCount() > 0)
                    {
                        v = child.getChildAt(0);
                    }
                    else
                    {
                        v = null;
                    }
                }
                // A leaf TextView's text describes the row; for a null v the instanceof test is
                // false and the locator branch runs.
                if (v instanceof TextView){
                    TextView childView = (TextView) v;
                    String options = "text=" + childView.getText();
                    TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
                    TTRecordedAction recordedAction = builder.setAction("scrollToVisible").setLocator("//" + view.getClass().getName()).setOptions(options).build();
                    TTLog.log("======> Recorded action: [scrollToVisible//" + view.getClass().getName() + ", " + options + "]");
                    addRecordedAction(view, recordedAction);
                } else {
				// Falls back to a locator of the row's first child, found with the
				// "scrollToVisible" action.
				String locator = getLocatorWithRecursion(view.getChildAt(0), true, "scrollToVisible");
				String options = "position=" + view.getFirstVisiblePosition();
				// A non-empty locator replaces the default; for example with first visible
				// position 12 and an empty locator, options stay "position=12".
				if(locator != null && locator.length() > 0) {
					options = locator;
				}
				TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
				TTRecordedAction recordedAction = builder.setAction("scrollToVisible").setLocator("//" + view.getClass().getName()).setOptions(options).build();
				TTLog.log("======> Recorded action: [scrollToVisible//" + view.getClass().getName() + ", " + options + "]");
				addRecordedAction(view, recordedAction);
			}
			}
		}
	}
	
	//for scrolling elements other than listView and webView
	public static void recordScroll(View view, float offset)
	{
		// Verify we're recording an event...
		if(isRecording() && !TTTouchLocator.isEnabled())
		{                                                                                                                                           
			// Non-recursive lookup: only the view's own id, placeholder, text, label, tag or class
			// name are tried, and the result can be null when none apply.
			String locator = getLocatorForView(view, false, "scroll");

			TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
			TTRecordedAction recordedAction = builder.setAction("scroll").setLocator(locator).setOffset(offset).build();

			TTLog.log("======> Recorded action: [scroll locator=" + locator + ", offset=" + offset + "]");  
			addRecordedAction(view, recordedAction);
		}
	}
	
	/**
	 * Uses the same locator rule as the offset variant, records options instead of an offset, and
	 * does not add the direction to the action.
	 */
	public static void recordScroll(View view, String direction, String options)
	{
		// Verify we're recording an event...
		if(isRecording() && !TTTouchLocator.isEnabled())
		{                                                                                                                                           
			String locator = getLocatorForView(view, false, "scroll");

			TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
			TTRecordedAction recordedAction = builder.setAction("scroll").setLocator(locator).setOptions(options).build();

			addRecordedAction(view, recordedAction);
		}
	}
	
	/**
	 * Records a new NumberPicker-style value as a "setStepper" action whose offset field carries
	 * the value.
	 */
	public static void recordStepper(View view, float newValue)
	{
		// Verify we're recording an event...
		if(isRecording() && !TTTouchLocator.isEnabled())
		{
			TTGestureManager.getInstance().invalidatePrecisionRecording(view);

		    String locator = getLocatorWithRecursion(view);

		    TTLog.log("NumberPicker.onValueChangeListener [View=" + view + ", new value=" + newValue + "]");

		    TTRecordedActionBuilder action = new TTRecordedActionBuilder();
		    action.setAction("setStepper");
		    action.setLocator(locator);
		    // The new value travels in the offset field rather than in options.
		    action.setOffset(newValue);
		    addRecordedAction(view, action.build());
		}
	}

	/**
	 * Checks only the recording flag; addRecordedAction still discards the action while
	 * touch-locator mode is on.
	 */
	public static void recordPan(View view, String precision)
	{
		// Verify we're recording an event...
		if(isRecording())
		{
			String locator = getLocatorWithRecursion(view);

		    TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
		    // Offset is fixed at zero; the movement is described by the precision string.
		    TTRecordedAction action = builder.setAction("pan").setLocator(locator).setPrecision(precision).setOffset(0f).build();
	    	addRecordedAction(view, action);   		        
		}
	}

	/**
	 * Pinch and rotate actions carry their scale or angle next to the precision string, with a
	 * recursively found locator.
	 */
	public static void recordPinch(View view, float scale, String precision)
	{
		// Verify we're recording an event...
		if(isRecording() && !TTTouchLocator.isEnabled())
		{
			String locator = getLocatorWithRecursion(view);

		    TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
		    TTRecordedAction action = builder.setAction("pinch").setLocator(locator).setScale(scale).setPrecision(precision).build();
	    	addRecordedAction(view, action);   		        
		}
	}

	public static void recordRotate(View view, float angle, String precision)
	{
		// Verify we're recording an event...
		if(isRecording() && !TTTouchLocator.isEnabled())
		{
			String locator = getLocatorWithRecursion(view);

		    TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
		    TTRecordedAction action = builder.setAction("rotate").setLocator(locator).setAngle(angle).setPrecision(precision).build();
	    	addRecordedAction(view, action);   		        
		}
	}

	/**
	 * The slider progress is stored as its decimal string in options, for example 40 becomes "40".
	 */
	public static void recordSetSlider(View view, int progress)
	{
		// Verify we're recording an event...
		if(isRecording() && !TTTouchLocator.isEnabled())
		{
			TTGestureManager.getInstance().invalidatePrecisionRecording(view);

		    String locator = getLocatorWithRecursion(view);

		    TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
		    TTRecordedAction action = builder.setAction("setSlider").setLocator(locator).setOptions(Integer.toString(progress)).build();
	    	addRecordedAction(view, action);   		        
		}
	}

	/**
	 * The new orientation string itself becomes the action name; the old orientation is only
	 * logged.
	 */
	public static void recordOrientationChange(String oldOrientation, String newOrientation)
	{
		// Verify we're recording an event...
		if(isRecording() && !TTTouchLocator.isEnabled())
		{
		    TTLog.log("onOrientationChanged [old orientation=" + oldOrientation + "to new orientation=" + newOrientation + "]");

		    TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
		    TTRecordedAction action = builder.setAction(newOrientation).build();
	    	
	    	TTLog.log("======> Recorded action: [" + newOrientation + "]");
	    	addRecordedAction(null, action);   
		}
	}
	
	/**
	 * Shorthand for a recursive lookup with no action.
	 */
	protected static String getLocatorWithRecursion(View view)
	{
		return getLocatorWithRecursion(view, true);
	}
	
    protected static String getLocatorWithRecursion(View view, boolean recursive)
    {
    	return getLocatorWithRecursion(view, recursive, null);
    }
    
	/**
	 * Returns an empty string for a null view. Otherwise it returns the first locator
	 * getLocatorForView finds, or, when recursive, a class-name locator. The literal
	 * "Locator_detection_failed" is returned only when the lookup is not recursive and nothing
	 * matched.
	 */
	protected static String getLocatorWithRecursion(View view, boolean recursive, String action)
    {
    	if (view == null)
    	{
    		return "";
    	}
    	String locator = "Locator_detection_failed";
        String found   = getLocatorForView(view, recursive, action);

        if(found != null)
        {
        	locator = found;
        }
        else if(recursive)
        {
        	// A class-name locator is always non-empty, so recursive lookups on non-null views
        	// never fall back to the failure text.
        	locator = getLocatorBy(view, TTLocator.TTLocationStrategy.CLASSNAME, action);
        }
        
        return locator;
    }
    
    /**
     * Tries strategies in a fixed order and returns the first non-empty result: id, placeholder,
     * parent path, text, accessibility label and tag. Then a ViewGroup is searched recursively by
     * child text when recursive is set; otherwise the class name is used. It returns null when
     * nothing matched.
     */
    public static String getLocatorForView(View view, boolean recursive, String action)
    {
    	TTLog.log("getLocatorForView [view: " + view + ", recursive: " + recursive + ", action: " + action + "]");

    	// Try "id" first
		String locator = getLocatorBy(view, TTLocator.TTLocationStrategy.ID, action);
		if(locator != null && locator.length() > 0)
		{
			return locator;
		}
		
		// Placeholder is next
		locator = getLocatorBy(view, TTLocator.TTLocationStrategy.PLACEHOLDER, action);
		if(locator != null && locator.length() > 0)
		{
			return locator;
		}

		locator = getLocatorBy(view, TTLocator.TTLocationStrategy.PARENT_PATH, action);
		if(locator != null && locator.length() > 0)
		{
			return locator;
		}
		
		// Text is not used as a locator for EditText or CompoundButton views at this step.
		if (!(view instanceof EditText) && !(view instanceof CompoundButton))
		{
			// Try text
			locator = getLocatorBy(view, TTLocator.TTLocationStrategy.TEXT, action);
			if(locator != null && locator.length() > 0)
			{
				return locator;
			}
		}

		locator = getLocatorBy(view, TTLocator.TTLocationStrategy.ACCESSIBILITY_LABEL, action);
		if(locator != null && locator.length() > 0)
		{
			return locator;
		}

		// Try tag
		locator = getLocatorBy(view, TTLocator.TTLocationStrategy.TAG, action);
		if(locator != null && locator.length() > 0)
		{
			return locator;
		}

		// For a recursive ViewGroup lookup, the class-name step is replaced by a depth-first
		// search of descendants for a text locator, so this path can return null.
		if(recursive && view instanceof ViewGroup)
		{
			locator = getLocatorBy(view, TTLocator.TTLocationStrategy.TEXT, recursive, action);
			if(locator != null && locator.length() > 0)
			{
				return locator;
			}
		}
		else
		{
			// try className
			locator = getLocatorBy(view, TTLocator.TTLocationStrategy.CLASSNAME, action);
			if(locator != null && locator.length() > 0)
			{
				return locator;
			}
	    }
		
		return null;
    }
    
    /**
     * Unlike getLocatorForView, this collects every non-empty locator instead of stopping at the
     * first one, in the same priority order. Text is excluded only for EditText, and the
     * class-name locator is always added last. The recursive argument is not used.
     */
    public static List<String> getAllLocator(View view, boolean recursive, String action)
    {
    	List<String> result = new LinkedList<String>();
    	
    	// Try "id" first
		String locator = getLocatorBy(view, TTLocator.TTLocationStrategy.ID, action);
		if(locator != null && locator.length() > 0)
		{
			result.add(locator);
		}
		
		// Placeholder is next
		locator = getLocatorBy(view, TTLocator.TTLocationStrategy.PLACEHOLDER, action);
		if(locator != null && locator.length() > 0)
		{
			result.add(locator);
		}

		locator = getLocatorBy(view, TTLocator.TTLocationStrategy.PARENT_PATH, action);
		if(locator != null && locator.length() > 0)
		{
			result.add(locator);
		}
		
		if (!(view instanceof EditText))
		{
			// Try text
			locator = getLocatorBy(view, TTLocator.TTLocationStrategy.TEXT, action);
			if(locator != null && locator.length() > 0)
			{
				result.add(locator);
			}
		}
		
		locator = getLocatorBy(view, TTLocator.TTLocationStrategy.ACCESSIBILITY_LABEL, action);
		if(locator != null && locator.length() > 0)
		{
			result.add(locator);
		}

		// Try tag
		locator = getLocatorBy(view, TTLocator.TTLocationStrategy.TAG, action);
		if(locator != null && locator.length() > 0)
		{
			result.add(locator);
		}
		
		// The class-name strategy always yields a non-empty string, so the list ends with a
		// class-name entry for any non-null view.
		locator = getLocatorBy(view, TTLocator.TTLocationStrategy.CLASSNAME, action);
		if(locator != null && locator.length() > 0)
		{
			result.add(locator);
		}
		
		return result;
    }

    /**
     * Tries the view itself first; if that gives nothing and the view is a ViewGroup searched
     * recursively, children are tried depth-first in index order and the first non-empty child
     * locator wins.
     */
    protected static String getLocatorBy(View view, TTLocator.TTLocationStrategy strategy, boolean recursive, String action)
    {
    	String locator = getLocatorBy(view, strategy, action);
		// An empty or null result on the view itself is what triggers the descent into children.
		if((locator == null || locator.length() <= 0) && recursive && view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				// for a "tap", skip clickable children, since a tap on them is not a tap on this parent
				if (action != "tap" || !group.getChildAt(i).isClickable())
				{
				    // The recursive call searches each child's own subtree before the loop moves
				    // on to the next sibling.
				    String l = getLocatorBy(group.getChildAt(i), strategy, true, action);
				    if(l != null && l.length() > 0)
					{
    					return l;
	    			}
				}
			}
		}
		return locator;
    }
    
    /**
     * Builds one locator string for one strategy. An index is appended in brackets only when the
     * view is not the first match; for example the third view whose id resolves to "login" gives
     * "id=login[2]". Strategies that do not apply return an empty string, except ID, which returns
     * null.
     */
    protected static String getLocatorBy(View view, TTLocator.TTLocationStrategy strategy, String action)
    {
    	switch (strategy)
    	{
    	case ID:
    		// See if user has assigned an ID to the view
    		String value = null;
    		// The view's id is resolved to a resource name, first among string resources and then
    		// among id resources.
    		value = TTR.getString("string", view.getId());
    		if(value == null)
    		{    			
    			value = TTR.getString("id", view.getId());
    		}
    		
    		if(value == null)
	        {
	            return null;
	        }
			
    		// The index is the view's position among all elements found with the same id value, so
    		// repeated ids stay distinguishable.
    		String loc = "id=" + value;
    		int index = getLocatorIndexForStrategy(view, TTLocator.TTLocationStrategy.ID, value);
    		if(index == -1) //when the view is hidden by other view(e.g. alertDialog)
    		{
    			return null;
    		}
    		else if(index > 0)
    		{
    			return loc + "[" + index + "]";
    		}
    		else
    		{
    			return loc;
    		}
    	// Builds a text locator capped at 80 characters. For a null action or "type", the full
    	// text is returned with no index. Otherwise long or multi-line text becomes a
    	// textStartsWith or textEndsWith locator with an optional index.
    	case TEXT:
    		// See if the view has the text
    		
    	    int maxLength = 80;
    	    
    		// The action name is compared ignoring case, so "Type" and "TYPE" behave like "type".
    		if(action == null || action.equalsIgnoreCase("type"))
    		{
    			if(view instanceof TextView)
    			{
    				TextView textView = (TextView)view;
    				if(textView.getText() != null)
    				{
    					String text = ((TextView) view).getText().toString();
    					return "text=" + text;
    				}
    			}
    		}
    		else
    		{
    			if(view instanceof TextView)
    			{
    				value = ((TextView) view).getText().toString();
    				
    				if(value != null && value.length() > 0)
	    		    {
    				    // Splits on runs of carriage returns and line feeds, so
    				    // "Total\r\n\r\nPrice" yields two lines, "Total" and "Price".
    				    String[] lines = value.split("[\\r\\n]+");
    				    
    				    // Multi-line text is matched by a prefix of its first line or a suffix of
    				    // its last line, never by the whole text.
    				    if (lines.length > 1) {
    				        
    				        int length = lines[0].length();
    				        if (length > 0) {
                                String valueStartsWith = lines[0].substring(0, (lines[0].length() > maxLength ? maxLength : lines[0].length() - 1));
                                // Index of this view among elements whose text starts with the
                                // first-line prefix.
                                index = getLocatorIndexForStrategy(view, TTLocator.TTLocationStrategy.TEXT_STARTS_WITH, valueStartsWith);
                                
                                // Only when the prefix is ambiguous (index above zero) is a suffix
                                // of the last line tried as a possibly better locator.
                                if (index > 0) {
                                    length = lines[lines.length - 1].length();
                                    
                                    if (length > 0) {
                                        // Keeps at most the last 80 characters of the last line; a
                                        // 100-character line is cut to characters 20 through 99.
                                        String valueEndsWith = lines[lines.length - 1].substring(lines[lines.length - 1].length() > maxLength ? lines[lines.length - 1].length() - maxLength : 0);
                                        int indexEndsWith = getLocatorIndexForStrategy(view, TTLocator.TTLocationStrategy.TEXT_ENDS_WITH, valueEndsWith);
                                        
                                        // The suffix wins only when it gives a smaller index; for
                                        // example prefix index 3 and suffix index 0 give
                                        // "textEndsWith=..." with no brackets.
                                        if (indexEndsWith < index) {
                                            loc = "textEndsWith=" + valueEndsWith;
                                            
                                            if (indexEndsWith > 0) {
                                                return loc + "[" + indexEndsWith + "]";
                                            }
                                            
                                            return loc;
                                        }
                                    }
                                }
                                
                                // Otherwise the prefix locator is used, with its index when it is
                                // above zero.
                                loc = "textStartsWith=" + valueStartsWith;
                                
                                if (index > 0)
                                {
                                    return loc + "[" + index + "]";
                                }
                                
                                return loc;
                            } else {
                                // An empty first line, as in "\nPrice", leaves only the last
                                // line's suffix to match on.
                                length = lines[lines.length - 1].length();
                                
                                if (length > 0) {
                                    String valueEndsWith = lines[lines.length - 1].substring(lines[lines.length - 1].length() > maxLength ? lines[lines.length - 1].length() - maxLength : 0);
                                    int indexEndsWith = getLocatorIndexForStrategy(view, TTLocator.TTLocationStrategy.TEXT_ENDS_WITH, valueEndsWith);
                                    loc = "textEndsWith=" + valueEndsWith;
    
                                    if (indexEndsWith > 0) {
                                        return loc + "[" + indexEndsWith + "]";
                                    }
                                    
                                    return loc;
                                }
                            }
    				    } else {
                            // Single-line text longer than 80 characters is cut to its first 80
                            // and matched as a prefix; for example a 95-character label gives
                            // textStartsWith with the first 80 characters.
                            if(value.length() > maxLength) {
                            	value = value.substring(0, maxLength);
                            	index = getLocatorIndexForStrategy(view, TTLocator.TTLocationStrategy.TEXT_STARTS_WITH, value);
                            	loc = "textStartsWith=" + value;
                            } else {
                            	// Text of 80 characters or fewer is matched exactly; for example
                            	// "OK" as the third match gives "text=OK[2]".
                            	index = getLocatorIndexForStrategy(view, TTLocator.TTLocationStrategy.TEXT, value);
                            	loc = "text=" + value;
                            }

                            if (index > 0) {
                            	return loc + "[" + index + "]";
	    		            } else {
	    		            	return loc;
		                    }
    				    }
	    		   }
    			}
    		}
    		break;
    	// Placeholder locators come only from an EditText with a non-empty hint, indexed among
    	// views with the same hint.
    	case PLACEHOLDER:
    		// See if the view has the placeholder
    		if(view instanceof EditText)
    		{
    			EditText editText = (EditText)view;
    			if(editText.getHint() != null && editText.getHint().length() > 0)
    			{
    				String hint = editText.getHint().toString();
	    			loc = "placeholder=" + hint;
	    			index = getLocatorIndexForStrategy(view, TTLocator.TTLocationStrategy.PLACEHOLDER, hint);
	    			
	    			if(index > 0)
	    			{
	    				return loc + "[" + index + "]";
	    			}
	    			else
	    			{
	    				return loc;
	    			}
    			}
    		}

    		break;
    	// Class-name locators always include the index in brackets, even when it is zero.
    	case CLASSNAME:
    		// Get the class name
    		value = view.getClass().getName();
    		// The android.widget prefix is stripped, so android.widget.Button becomes "Button",
    		// while other packages keep the fully qualified name.
    		if(value.startsWith("android.widget."))
    		{
    			value = value.substring("android.widget.".length());
        	}
    		
    		index = getLocatorIndexForStrategy(view, TTLocator.TTLocationStrategy.CLASSNAME, value);
    		
    		// When this Button's class-name index is above 5, so at least seven Buttons match, a
    		// parent-path locator is tried and used if it is non-empty.
    		if(index > 5 && value.equals("Button"))
    		{
    			loc = getLocatorBy(view, TTLocator.TTLocationStrategy.PARENT_PATH, action);
    			if(loc.length() > 0)
    				return loc;
    		}
    		
    		String name = "classname";
    		// This class name is renamed before the locator is built.
    		if (value.equals("PLCameraView"))
    		{
    			value = "PLCameraButton";
    		}


    		loc = name + "=" + value;
    		return loc + "[" + index + "]";
    	// Only String or Number tags are used, converted with toString; tags of other types yield
    	// an empty result.
    	case TAG:
    		// Look for a 'tag' property
    		Object tag = view.getTag();
    		if(tag instanceof String || tag instanceof Number)
    		{
    			value = tag.toString();
    			loc = "tag=" + value;
    			index = getLocatorIndexForStrategy(view, TTLocator.TTLocationStrategy.TAG, value);
    			if(index > 0)
    			{
    				return loc + "[" + index + "]";
    			}
    			else
    			{
    				return loc;
    			}
    		}
    		break;
    	// Uses the content description when it is present and non-empty, indexed among views with
    	// the same description.
    	case ACCESSIBILITY_LABEL:
    		// See if the view has an accessibility label
    		if(view.getContentDescription() != null && view.getContentDescription().length() > 0)
    		{
				value = view.getContentDescription().toString();
    			loc = "accessibilityLabel=" + value;
    			
    			index = getLocatorIndexForStrategy(view, TTLocator.TTLocationStrategy.ACCESSIBILITY_LABEL, value);
    			
    			if(index > 0)
    			{
					return loc + "[" + index + "]";
    			}
    			else
    			{
    				return loc;
    			}
    		}
			break;
    	}
    	
    	// Reached by strategies that found nothing; callers treat an empty string the same as
    	// null.
    	return "";
    }
    
    /**
     * Looks up the view's index in the main window hierarchy first and, when it is not there, in
     * each live open dialog. The first dialog containing the view decides the index, and -1 means
     * it was found nowhere.
     */
    protected static int getLocatorIndexForStrategy(View view, TTLocator.TTLocationStrategy strategy, String value)
    {
        TTNativeElement rootElement = TTNativeElement.rootElement();
        
		int index = getLocatorIndexForStrategy(view, rootElement, strategy, value);
		if (index == -1)
		{
		    // Not in the main hierarchy; look in the open dialogs
		    synchronized (TTDialogHelper.s_dialogViewElementLock) {
		        
		        // Cleared weak references are skipped, so closed dialogs that have been
		        // garbage-collected are ignored.
		        if (TTDialogHelper.s_dialogViewElements.size() > 0)
                {
	                for(WeakReference<View> viewElement : TTDialogHelper.s_dialogViewElements)
	                {
	                    if (viewElement.get() != null)
	                    {
	                        index = getLocatorIndexForStrategy(view, TTNativeElement.elementWithView(viewElement.get()), strategy, value);
		                    if (index != -1)
		                    {
		                        break;
		                    }
	                    }
	                }
                }
		    }
		}

		return index;
    }
    
    /**
     * Finds every element matching the strategy and value under rootElement and returns the
     * position of the last one whose view is this view, or -1 with an error log when none is. Zero
     * means first match, which callers write without brackets.
     */
    protected static int getLocatorIndexForStrategy(View view, TTNativeElement rootElement, TTLocator.TTLocationStrategy strategy, String value)
    {
    	List<TTNativeElement> results = rootElement.findElementsBy(strategy, value);
        int i        = 0;
        boolean found = false;
        
        // the index of the last match is used
        for(int j = 0; j < results.size(); j++)
        {
            if(view == results.get(j).getView())
            {
                found = true;
                i = j;
            }
        }
    	
        // With matches [A, B, C] and the view being C, the result is 2.
        if(found)
        {
            return i;
        }
        else
        {
            TTLog.log("ERROR !! Not found in the hierarchy : " + view);
            return -1;
        }
    }
    
	/**
	 * Takes a screenshot right away on the calling thread and queues it with the uid and name from
	 * the task's params and an empty tolerance. Missing data or params are logged, and any
	 * exception, including a failed cast, is logged and swallowed.
	 */
	public static void captureScreenshot(Task task)
	{
	    try {
		    Map<String, Object> taskData = (Map<String, Object>) task.getData();
			if(taskData != null) 
			{
				Map<String, String> params = (Map<String, String>) taskData.get("params");
				if(params != null) 
		        {
				    	String tolerance = "";
				    	String uid = params.get("uid");
				    	String name = params.get("name");
				    	String screenshot = TTScreenShot.screenshot();
						
						TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
						TTRecordedAction action = builder.setAction("output-captureScreenshot").setScreenshot(screenshot).setUid(uid).setName(name).setTolerance(tolerance).build();
						
						// Goes through addRecordedAction, so the screenshot is dropped unless
						// recording is on and touch-locator mode is off.
						TTRecorder.addRecordedAction(null, action);
		        }
		        else 
		        {
		        	TTLog.log("Unable to capture screenshot, no params found in task");
		        }
			}
			else
			{
				TTLog.log("Unable to capture screenshot, empty data in task");
			}
		}
		catch(Exception e) 
		{
			TTLog.log("Unable to capture screenshot", e);
		}
	}
	
	/**
	 * The locator uses the raw numeric item id, for example 42 gives "id=42", not a resource name
	 * as in the ID strategy.
	 */
	public void recordSelectItem(int itemId)
	{
		// Verify we're recording an event...
		if(isRecording() && !TTTouchLocator.isEnabled())
		{
			String locator = "id=" + Integer.toString(itemId);
	
			TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
			TTRecordedAction action = builder.setAction("selectItem").setLocator(locator).build();
	
			TTLog.log("======> Recorded action: [selectItem locator=" + locator);
			addRecordedAction(null, action);
		}
	}
	
	/**
	 * Dismiss actions carry an empty locator and no source view.
	 */
	public void recordDismiss()
	{
		// Verify we're recording an event...
		if(isRecording() && !TTTouchLocator.isEnabled())
		{
			String locator = "";
			TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
			TTRecordedAction action = builder.setAction("dismiss").setLocator(locator).build();
	
			TTLog.log("======> Recorded action: [dismiss locator=" + locator + "]");
			addRecordedAction(null, action);
		}
	}
	
	/**
	 * Any stored precision recording is invalidated before the shake is recorded.
	 */
	public static void recordShake()
	{
		// Verify we're recording an event...
		if(isRecording() && !TTTouchLocator.isEnabled())
		{
			TTGestureManager.getInstance().invalidatePrecisionRecording();

		    TTLog.log("recordShake:");

			TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
			TTRecordedAction action = builder.setAction("shake").build();
	
			TTLog.log("Recorded action: [shake]");
			addRecordedAction(null, action);
		}
	}
	
	/**
	 * Turns touch-locator mode on when params cmd equals "enable" and off for any other value,
	 * including a missing one. Empty action and output strings are passed on as null. While the
	 * mode is on, addRecordedAction drops every action.
	 */
	public static void activateTouchTestLocator(Task task) 
    {
        try 
        {
            Map<String, Object> taskData = (Map<String, Object>) task.getData();
            
            if(taskData != null) 
            {
                Map<String, String> params = (Map<String, String>) taskData.get("params");
                
                if(params != null) 
                {
                    String action = params.get("action");
                    String output = params.get("output");
                    String cmd = params.get("cmd");

                    // Normalizes an empty string to null so the touch locator sees a single value
                    // for "not given".
                    if (action != null && action.length() == 0)
                    {
                    	action = null;
                    }

                    if (output != null && output.length() == 0)
                    {
                    	output = null;
                    }
                    
                    TTTouchLocator.setEnabled("enable".equals(cmd), action, output);
                }
                else
                {
                    TTLog.log("Unable to capture screenshot, no params found in task");
                }
            }
            else
            {
                TTLog.log("Unable to capture screenshot, empty data in task");
            }
        }
        catch(Exception e) 
        {
            TTLog.log("Unable to capture screenshot", e);
        }
    }
	
	/**
	 * Queues the locator results for the server while recording, then
	 * shuts down the touch locator.
	 */
	public static void sendLocatorsAndDeactivateTouchTestLocator(String[] locators)
	{
		// The result is added straight to the queue rather than through addRecordedAction, which
		// would discard it because touch-locator mode is still on until the last line. This also
		// keeps any pending typing buffered.
		if(isRecording())
		{
			// Queue the locator results as a special action for the server
			TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
			TTRecordedAction action = builder.setAction("locatorResults").setLocators(locators).build();
			synchronized (s_recordingLock)
			{
				recordedActions.add(action);
			}
		}
		
	    // Then tell the locator to shutdown the touch locator.
	    TTTouchLocator.setEnabled(false, null, null);
	}
	
	/**
	 * Queues a "disableLocator" marker while recording, then turns touch-locator mode off; as
	 * above, the marker is added directly because addRecordedAction would drop it.
	 */
	public static void deactivateTouchTestLocator()
	{
		if(isRecording())
		{
			TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
			TTRecordedAction action = builder.setAction("disableLocator").build();
			synchronized (s_recordingLock)
			{
				recordedActions.add(action);
			}
		}
		
		// Then tell the locator to shutdown the touch locator.
	    TTTouchLocator.setEnabled(false, null, null);
	}

	/**
	 * Auto-capture settings are set by updateRecordingSetting and reset by resetRecordingSetting;
	 * the delay is in milliseconds and defaults to 300.
	 */
	private static boolean autoCaptureScreenshot = false;
	private static long autoCaptureScreenshotDelay = 300;
	/**
	 * A pool of one thread runs capture jobs one at a time in the order they were submitted.
	 */
	private static ExecutorService screenshotUpdaterExecutor = Executors.newFixedThreadPool(1);
	
	/**
	 * When auto capture is on, submits a background job that queues a delay marker, waits for the
	 * configured delay, then queues a screenshot. The caller, which holds s_recordingLock, is not
	 * blocked by the wait.
	 */
	protected static void captureScreenshot()
	{
		if(!autoCaptureScreenshot)
		{
			return;
		}
		
		// The job takes s_recordingLock itself for each append, since it runs after the calling
		// thread has released the lock.
		screenshotUpdaterExecutor.submit(new Runnable()
		{
			public void run()
			{
				try
				{
					TTLog.log("add output-captureScreenshot");
					
					// With the default 300 ms a "waitForVerifyScreenshotDelay" action with delay
					// 300 precedes the screenshot; a zero delay adds no marker and no wait.
					if(autoCaptureScreenshotDelay != 0)
					{
						TTRecordedActionBuilder delayBuilder = new TTRecordedActionBuilder();
						TTRecordedAction delayAction = delayBuilder.setAction("waitForVerifyScreenshotDelay").setDelay(autoCaptureScreenshotDelay).build();
						synchronized (s_recordingLock)
						{
							recordedActions.add(delayAction);
						}
					}
					
					// Actions recorded during this wait can land in the queue between the delay
					// marker and the screenshot.
					Thread.sleep(autoCaptureScreenshotDelay);
					
					TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
					TTRecordedAction action = builder.setAction("output-captureScreenshot").setScreenshot(TTScreenShot.screenshot()).build();
					synchronized (s_recordingLock)
					{
						recordedActions.add(action);
					}
				}
				catch(Exception e)
				{
					TTLog.log("Unable to capture screenshot", e);
				}
			}
		});
		
	}

	
	/**
	 * Reads autoCaptureScreenshot and autoCaptureScreenshotDelay from the task's params. Missing
	 * data or params are only logged, so the previous settings remain.
	 */
	public static void updateRecordingSetting(Task task)
	{
		try 
		{
		    Map<String, Object> taskData = (Map<String, Object>) task.getData();
			
			if(taskData != null) 
			{
				Map<String, String> params = (Map<String, String>) taskData.get("params");
				if(params != null) 
		        { 
						String strAutoCaptureScreenshot       = params.get("autoCaptureScreenshot");
						String strAutoCaptureScreenshotDelay  = params.get("autoCaptureScreenshotDelay");
						
						// Boolean.valueOf returns true only for "true" ignoring case; a missing
						// value gives false.
						autoCaptureScreenshot = Boolean.valueOf(strAutoCaptureScreenshot);
						// A missing or non-numeric delay makes Long.valueOf throw; the catch logs
						// it, the flag set on the line above stays, and the delay keeps its
						// previous value.
						autoCaptureScreenshotDelay = Long.valueOf(strAutoCaptureScreenshotDelay);
		        }
		        else 
		        {
		        	TTLog.log("Unable to initialize auto capture, no params found in task");
		        }
			}
			else
			{
				TTLog.log("Unable to initialize auto capture, empty data in task");
			}
		}
		catch(Exception e) 
		{
			TTLog.log("Unable to capture screenshot", e);
		}
	}
	
	/**
	 * Restores the defaults: auto capture off, 300 ms delay.
	 */
	public static void resetRecordingSetting()
	{
		autoCaptureScreenshot = false;
		autoCaptureScreenshotDelay = 300;
	}
	
	/**
	 * Pairs a buffered typing action with the view it came from; addRecordedAction compares source
	 * views by identity to decide whether typing moved to another field.
	 */
	private static class TTPendingAction 
	{
		private View source;
		private TTRecordedAction action;
		
		public TTPendingAction(View source, TTRecordedAction action)
		{
			this.source = source;
			this.action = action;
		}
		
		public View getSource()
		{
			return source;
		}
		
		public TTRecordedAction getAction()
		{
			return action;
		}
	}
}
