package com.dalnonex.android.touchtest.touchlocator;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.listener.webkit.AbstractTTAUTJavaScriptEvaluator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TTAUTJavaScriptEvaluator extends AbstractTTAUTJavaScriptEvaluator {
  private static TTAUTJavaScriptEvaluator instance = new TTAUTJavaScriptEvaluator();
  private String output = null;
  private Handler handler = new Handler();
  private CountDownLatch outputLatch;

  public static TTAUTJavaScriptEvaluator getInstance() {
    return TTAUTJavaScriptEvaluator.instance;
  }
  
  public String performAction(WebView webView, String javascriptAction)
  {
    String result = null;
    String encodedMessage;
    try {
      encodedMessage = URLEncoder.encode(javascriptAction, "UTF-8").replace("+", "%20");
       String js = "javascript:(function()"                                                                    
          + "{TTWAutomation_performAction('" + encodedMessage + "');"     
          + "window.top.autJavascriptOutputEvaluator.didFinishOutputEvaluation('action', 'true')"     
          + "})()";
       result = execute(webView, js);
    } catch (UnsupportedEncodingException e) {
      TTLog.log("Fatal, error while encoding the message", e);
    }  
    return result;
  }
  /**
   * Gesture "output":["textToLookFor"]
   * @param webView
   * @param outputLocator
   * @return The output for the given inputs. For the gesture, this will be true if the given text
   * was found, false if it wasn't.
   */
  public synchronized String getOutput(WebView webView, String outputLocator) {
    String result = null;
    String encodedLocator;
    try {
      String encodeQuoteLocator = encodeQuote(outputLocator);
      encodedLocator = URLEncoder.encode(encodeQuoteLocator, "UTF-8").replace("+", "%20");
      String js = "javascript:(function()"                                                                    
          + "{TTWAutomation_performOutput('" + encodedLocator + "');"     
          + "})()";
      TTLog.debug("TTAUTJavaScriptEvaluator.getOutput executing js: " + js);
       result = execute(webView, js);
    } catch (UnsupportedEncodingException e) {
      TTLog.log("Fatal, error while encoding the message", e);
    }  
    return result;
  }  

  public static String encodeQuote(String outputLocator) {
    String result = outputLocator;

    // if the locator has no quotes inside, easy to pass it as is
    if (!outputLocator.contains("'")) {
      return outputLocator;
    }

    String[] split = outputLocator.split("'", -1);
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < split.length; i++) {
      String string = split[i];
      if (i > 0) {
        buffer.append("&quot;");
      }
      buffer.append(string);
    }

    result = buffer.toString();

    return result;
  }

  /**
   * Gesture "inputValue":["computedJSWebTableCell.0.item", "texttobetyped"]
   * @param webView
   * @param inputLocator
   * @param inputValueToSet
   */
  public synchronized void setInputValue(WebView webView, String inputLocator, String inputValueToSet) {
    String encodedInputLocator = null;
    String encodedInputValueToSet = null;
    try {
      encodedInputLocator = URLEncoder.encode(inputLocator, "UTF-8").replace("+", "%20");
      encodedInputValueToSet = URLEncoder.encode(inputValueToSet, "UTF-8").replace("+", "%20");
      String js = "javascript:(function()"                                                                    
          + "{TTWAutomation_setInputValue('" + encodedInputLocator + "', '"+encodedInputValueToSet+"');"     
          + "})()";
      TTLog.debug("TTAUTJavaScriptEvaluator.setInputValue executing js: " + js);
       execute(webView, js);
    } catch (UnsupportedEncodingException e) {
      TTLog.log("Fatal, error while encoding the message", e);
    }  
  }

  public synchronized String getValue(WebView webView, String valueName) {   
    String js = "javascript:window.top.autJavascriptOutputEvaluator.didFinishOutputEvaluation('"+valueName+"', "+valueName+")";
    String result = execute(webView, js);
    return result;
  }

  public synchronized String execute(final WebView webView, final String js) {
    outputLatch = new CountDownLatch(1);
    output = "";
    final Runnable runnable = new Runnable() {
      public void run() {
        webView.loadUrl(js);
      }
    };
    if (Looper.myLooper() != Looper.getMainLooper()) {
      // If we're executing this on a thread which is not the thread on which this object
      // was actually created, we need to post the runnable to a handler.
      handler.post(runnable);
    } else {
      runnable.run();
    }
    
    // waits for the latch to count down (occurs in proxyDidFinishOutputEvaluation)
    return awaitOutput();    
  }

  @Override
  public void proxyDidFinishOutputEvaluation(String command, String result) {
    TTLog.debug("Result of AUT_JS evaluation command: " + command+ " = " + result);
    this.output = result;
    // The result arrives asynchronously from the WebView and may come after the
    // waiting call has already timed out and released the latch.
    if (outputLatch != null) {
      outputLatch.countDown();
      TTLog.debug("Result of AUT_JS, notifying owner");
    } else {
      TTLog.debug("Result of AUT_JS, owner is gone");
    }
  }
  
  private String awaitOutput() {
    if (outputLatch != null) {
      try {
        TTLog.debug("Waiting AUT_JS result...");
        outputLatch.await(1000, TimeUnit.MILLISECONDS);
        // the latch is used up; late results find no owner
        outputLatch = null;
      } catch (InterruptedException e) {
        // not able to wait for the output, return what has been received so far
        TTLog.log("Caught AUT_JS Exception: ", e);
        return this.output;
      }
    }
    TTLog.debug("Got Result of AUT_JS : " + this.output);
    return this.output;
  }
}
