package com.dalnonex.android.touchtest.recording.listener;

import android.view.View;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.TTRecorder;

/**
 * This class is required to replace {@link android.view.View.OnClickListener} on all UI views
 * so that all click events can be recorded
 *
 */
public final class TTOnClickListener implements View.OnClickListener {
	 
	  private View.OnClickListener m_inner;
	 
	  public TTOnClickListener (View.OnClickListener inner) {
	    setInner( inner );
	  }
	 
	  //Ensure we never double plug: an already wrapped listener is unwrapped first.
	  private void setInner( View.OnClickListener inner ) {
	    if( inner instanceof TTOnClickListener) {
	      m_inner = ( (TTOnClickListener) inner ).m_inner;
	    } else {
	      m_inner = inner;
	    }
	    TTLog.log("TTOnClickListener(" + m_inner + ") plugged");
	  }
	 
	  /**
	   * Called when a view has been clicked.
	   */
	  public void onClick( View v ) {
	    // The tap is recorded before forwarding, and is still recorded when there is no inner
	    // listener.
	    TTRecorder.recordTapWithOptions(v, null);
	    if( m_inner != null ) {
	    	m_inner.onClick( v );
	    }
	  }
	  
	
}
