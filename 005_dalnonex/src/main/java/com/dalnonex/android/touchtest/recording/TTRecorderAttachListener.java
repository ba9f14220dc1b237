/*
 * Attaches recording listeners to a view according to its type: buttons get a TTOnClickListener,
 * EditText views a TTTextWatcher, and spinners a TTOnItemSelectedListener. For a button whose id
 * is in methodsByXML, the click listener wraps a reflective listener that looks up the named
 * method on the button's context and calls it, so the handler declared in the layout still runs.
 * It also keeps a flag that says whether a recorded movement is over a TraversingView, which is
 * only changed on API level 11 and above.
 */
package com.dalnonex.android.touchtest.recording;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TTDevice;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.listener.TTOnClickListener;
import com.dalnonex.android.touchtest.recording.listener.text.TTTextWatcher;
import com.dalnonex.android.touchtest.recording.listener.widget.AdapterView.TTOnItemSelectedListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class TTRecorderAttachListener implements TTAttachListener
{

	@Override
	public void attachAppropriateListener(View v, Map<Integer,String> methodsByXML)
	{
		// Button is a subclass of TextView, so this test has to come before the TextView branch,
		// or buttons would only get the text check.
		if (v instanceof Button)
		{
			Button button = (Button)v;
			final Integer id = button.getId();
			if (!methodsByXML.containsKey(id))
			{
				// No XML onClick method is known for this id, so the recording listener is given
				// nothing to pass the click on to.
				button.setOnClickListener(new TTOnClickListener(null));
			}
			else
			{
				String methodName = methodsByXML.get(id);
				button.setOnClickListener(new TTOnClickListener(new TTReflectOnClickListener((Button)button, methodName)));
			}
			
		}
		else if (v instanceof TextView)
		{
			TextView textview = (TextView) v;
			injectTextWatcher(textview);
		}
		else if (v instanceof Spinner)
		{
			Spinner spinner = (Spinner)v;
			spinner.setOnItemSelectedListener(new TTOnItemSelectedListener(spinner));
		}
	}

	/**
	 * Inject textwatcher to obtain the user's input and save it for when
	 * replaying.
	 *
	 * @param textView
	 */
	public void injectTextWatcher(TextView textView)
	{
		// A plain TextView falls through here and gets no listener; only EditText input is
		// watched.
		if (textView instanceof EditText)
		{
			EditText editTextView = (EditText)textView;
			TTLog.log("Attaching TTTextWatcher on " + editTextView);
			TTTextWatcher textWatcher = new TTTextWatcher(editTextView);
			editTextView.addTextChangedListener(textWatcher);
		}
	}


	private class TTReflectOnClickListener implements View.OnClickListener
	{
		private Button m_button;
		private String m_handlerName;
		private Method m_handler;
	
		private TTReflectOnClickListener(Button button, String handlerName)
		{
			m_button = button;
			m_handlerName = handlerName;
		}
	
		@Override
		public void onClick(View view)
		{
			// The method is looked up on the first click and cached in m_handler, so later clicks
			// skip the reflection lookup.
			if (m_handler == null)
			{
				try
				{
					// getMethod finds only public methods, including inherited ones, that take
					// exactly one View parameter.
					m_handler = m_button.getContext().getClass().getMethod(m_handlerName, View.class);
				}
				catch (NoSuchMethodException e)
				{
					int id = m_button.getId();
					// getResourceEntryName throws Resources.NotFoundException if the id has no
					// resource entry, which would replace this error message with that exception.
					String idName = " with id '" + m_button.getContext().getResources().getResourceEntryName(id) + "'";
					throw new IllegalStateException("Could not find a method " + m_handlerName + "(View) in the activity " + m_button.getContext().getClass()
									+ " for onClick handler" + " on view " + m_button.getClass() + idName, e);
				}
			}
	
			try
			{
				// The button is passed as the single View argument, matching the signature looked
				// up above.
				m_handler.invoke(m_button.getContext(), m_button);
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException("Could not execute non public method of the activity", e);
			}
			catch (InvocationTargetException e)
			{
				throw new IllegalStateException("Could not execute method of the activity", e);
			}
		}
	}
	
	/**
	 * Whether TTRecorder is on top of a TraversingView while it is
	 * recording a movement. Only updated on API level 11 and above.
	 */
	private boolean m_overTraversingView = false;

	@Override
	public void setOverTraversingView(boolean value)
	{	
		final int apiLevel = TTDevice.getAPILevel();
		// below API level 11 the flag is left unchanged
		if (apiLevel >= 11)
		{
			m_overTraversingView = value;
		}
	}

	@Override
	public boolean isOverTraversingView()
	{
		return m_overTraversingView;
	}
}
