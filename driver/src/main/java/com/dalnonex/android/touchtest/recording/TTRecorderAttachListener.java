/*
 * Installs a recording listener on one view, choosing it by widget type in the order Button,
 * TextView, Spinner, WebView. Buttons get a click-recording listener, which wraps a reflective
 * call to an XML-declared handler when XMLmethods holds the view's id. EditTexts get one text
 * watcher each, tracked so that repeated traversals do not stack watchers. Spinners get an
 * item-selected listener, and WebViews have their existing client wrapped once. The class also
 * holds the over-traversing flag, which changes only on API level 11 or higher.
 */
package com.dalnonex.android.touchtest.recording;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TTDevice;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.listener.TTOnClickListener;
import com.dalnonex.android.touchtest.recording.listener.text.TTTextWatcher;
import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebViewClientWrapper;
import com.dalnonex.android.touchtest.recording.listener.widget.AdapterView.TTOnItemSelectedListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class TTRecorderAttachListener implements TTAttachListener {
  /**
   * Stays false on devices below API 11, because the setter ignores changes there.
   */
  private boolean m_overTraversingView;
  /**
   * A weak-keyed set, so an entry disappears once its EditText is garbage collected and tracking
   * does not keep views alive.
   */
  private final Set<EditText> m_watchedEditTexts = Collections.newSetFromMap(new WeakHashMap<EditText, Boolean>());
  
  public TTRecorderAttachListener () {
    m_overTraversingView = false;
  }

  @Override
  public void attachAppropriateListener(final View child, final Map<Integer, String> XMLmethods) {
    // Button extends TextView, so this check must come before the TextView branch, or buttons
    // would get a text watcher instead.
    if ((child instanceof Button)) {
      Integer id = child.getId();
      if (!XMLmethods.containsKey(id)) {
        // There is no XML click handler, so add a TTOnClickListener, unless the app has set a
        // click listener (already wrapped for recording when it was set), which must keep running.
        if (!child.hasOnClickListeners()) child.setOnClickListener(new TTOnClickListener(null));
      } else {
        // The named method is not resolved here; TTReflectOnClickListener looks it up on the first
        // click.
        String methodName = XMLmethods.get(id);
        // This button has a XML click handler, wrap it inside a recorder listener
        child.setOnClickListener(new TTOnClickListener(new TTReflectOnClickListener((Button) child, methodName)));
      }
    } else if ((child instanceof TextView)) {
      // Only EditText instances get a watcher; other TextViews pass through unchanged.
      injectTextWatcher((TextView) child);
    } else if ((child instanceof Spinner)) {
      ((Spinner) child).setOnItemSelectedListener(new TTOnItemSelectedListener((Spinner) child));
    } else if ((child instanceof WebView)) {
      System.out.println("attachAppropriateListener - WebView");
      WebViewClient originalClient = (WebViewClient) TTRecorder.getInstance().getInstalledListenerOfType(child, WebViewClient.class);
      System.out.println("attachAppropriateListener - OriginalClient: " + originalClient);
      // Views with no client are skipped, and an existing TTWebViewClientWrapper is not wrapped
      // again on later traversals.
      if (null != originalClient && !(originalClient instanceof TTWebViewClientWrapper)) {
        System.out.println("attachAppropriateListener - setting OriginalClient wrapped w/ TTWebViewClientWrapper : " + originalClient);
        ((WebView) child).setWebViewClient(new TTWebViewClientWrapper((WebView) child, originalClient));
      }
    }
  }
  
  public void injectTextWatcher(TextView componentView) {
    if ((componentView instanceof EditText)) {
      EditText editTextView = (EditText) componentView;
      // add returns false when the EditText is already tracked, so a second call for the same view
      // returns before adding another watcher.
      if (!m_watchedEditTexts.add(editTextView)) return;
      TTLog.log("Attaching TTTextWatcher on " + editTextView);
      TTTextWatcher textWatcher = new TTTextWatcher(editTextView);
      // Watchers are added, not replaced, so each EditText is tracked and given only one watcher.
      editTextView.addTextChangedListener(textWatcher);
    }
  }
  
  /**
   * Calls a handler named in layout XML by looking up a public method with one View parameter on
   * the button's context class and invoking it with the button.
   */
  private class TTReflectOnClickListener
        implements View.OnClickListener {
    private TTReflectOnClickListener(Button button, String name) {
      m_button = button;
      m_handlerName = name;
    }

    @Override
    public void onClick(View v) {
      // The looked-up Method is cached after the first success; if the method is missing, each
      // click throws an IllegalStateException naming the view's resource entry.
      if (this.m_handler == null) {
        try {
          this.m_handler = this.m_button.getContext().getClass().getMethod(this.m_handlerName, new Class<?>[]{View.class});
        } catch (NoSuchMethodException e) {
          int id = this.m_button.getId();
          String idText = " with id '" + this.m_button.getContext().getResources().getResourceEntryName(id) + "'";
          throw new IllegalStateException("Could not find a method " + this.m_handlerName + "(View) in the activity " + this.m_button.getContext().getClass() + " for onClick handler" + " on view " + this.m_button.getClass() + idText, e);
        }
      }
      try {
        // An exception thrown inside the handler arrives wrapped in InvocationTargetException and
        // is rethrown wrapped again in IllegalStateException.
        this.m_handler.invoke(this.m_button.getContext(), new Object[]{this.m_button});
      } catch (IllegalAccessException e) {
        throw new IllegalStateException("Could not execute non public method of the activity", e);
      } catch (InvocationTargetException e) {
        throw new IllegalStateException("Could not execute method of the activity", e);
      }
    }

    private Method m_handler;
    private Button m_button;
    private String m_handlerName;
  }
  
  /* (non-Javadoc)
   * @see com.dalnonex.android.touchtest.recording.TTAttachListener#setOverTraversingView(boolean)
   */
  @Override
  public void setOverTraversingView(boolean overTraversingView) {
    // Below API 11 the call is ignored and the flag keeps its previous value.
    if ( TTDevice.getAPILevel() >= 11) {
      this.m_overTraversingView = overTraversingView;
    }
  }
  
  /* (non-Javadoc)
   * @see com.dalnonex.android.touchtest.recording.TTAttachListener#isOverTraversingView()
   */
  @Override
  public boolean isOverTraversingView() {
    return m_overTraversingView;
  }

}
