package com.dalnonex.android.touchtest.taskhandler;

import android.os.Build;

import com.dalnonex.json.JsonCollection;
import com.dalnonex.android.touchtest.TTLaunchDeviceAgent;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestCache;
import com.dalnonex.android.touchtest.monitoring.TTNetworkBytesRecvdMonitor;
import com.dalnonex.android.touchtest.monitoring.TTNetworkBytesSentMonitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * This class posts responses to the controller and reads tasks from the controller.
 */

public class TTControllerClient {
  private static final int MAX_RETRIES = 30;
  private static final int RETRY_DELAY_MILLIS = 1000;
  private static final int HTTP_TIMEOUT_MILLIS = 10000;
  private static final int ALIVE_LOG_INTERVAL = 900;
  public static final boolean VERBOSE = false;
  
  private String getTasksUrl;
  private String getSessionAttributesUrl;
  private String postTaskResponsesUrl;
  private String pushTaskDataUrl;
  private String controllerUrl;
  private String coordinatorToken;
  private static int requestCount = 0;
  
  // Detect if Boomerang is embedded.
  private boolean boomerangChecked = false;
  private boolean boomerangPresent = false;

  // Random number generator. Used to generate randomized keys.
  private Random secureRandom = new SecureRandom();

  public TTControllerClient(String controllerURL, String coordinatorToken) {
    
    this.coordinatorToken = coordinatorToken;
    this.controllerUrl = controllerURL;
    
    // Generate the URLs once
    String agentTokenURLParam = "&agentToken=" + coordinatorToken;
    getTasksUrl = controllerURL + "?method=getTasks" + agentTokenURLParam;
    getSessionAttributesUrl = controllerURL + "?method=getSessionAttributes";
    postTaskResponsesUrl = controllerURL + "?method=postTaskResponses" + agentTokenURLParam;
    pushTaskDataUrl = controllerURL + "?method=pushTaskData" + agentTokenURLParam;
    // The agent token is not written to the log
    String maskedTokenURLParam = "&agentToken=***";
    TTLog.log("TTControllerClient.getTasksURLString = " + getTasksUrl.replace(agentTokenURLParam, maskedTokenURLParam));
    TTLog.log("TTControllerClient.getSessionAttributesURLString = " + getSessionAttributesUrl);
    TTLog.log("TTControllerClient.postTaskResponsesURLString = " + postTaskResponsesUrl.replace(agentTokenURLParam, maskedTokenURLParam));
    TTLog.log("TTControllerClient.pushTaskDataURLString = " + pushTaskDataUrl.replace(agentTokenURLParam, maskedTokenURLParam));
  }

  public Collection<Task> getTasks(String sessionID) throws Exception {
    URL url = null;
    try {
      url = new URL(getTasksUrl + "&sessionID=" + sessionID);
    }
    catch (MalformedURLException e) {
      TTLog.log("Invalid controller URL: " + this.controllerUrl, e);
      throw new RuntimeException(e);
    }
    String body = fetchBody(url);
    if (body != null && body.length() >= 10) {
      return Task.getTaskCollectionFromJSONString(body);
    }
    else {
      return new ArrayList<Task>();
    }
  }

  public String getSessionAttributes(String sessionID) throws Exception {
    URL url = null;
    try {
      url = new URL(getSessionAttributesUrl + "&sessionID=" + sessionID);
    }
    catch (MalformedURLException e) {
      TTLog.log("Invalid controller URL: " + this.controllerUrl, e);
      throw new RuntimeException(e);
    }
    return fetchBody(url);
  }
  
  public void putTaskResponses(Collection<Map<String, Object>> taskResponses, String sessionID) throws Exception {
    URL url = null;
    try {
      url = new URL(postTaskResponsesUrl+"&sessionID="+sessionID);
    }
    catch (MalformedURLException e) {
      TTLog.log("Invalid controller URL: " + this.controllerUrl, e);
      throw new RuntimeException(e);
    }
    TTLog.log("Number of responses to post: " + taskResponses.size());
    postJsonCollection(url, taskResponses, sessionID);
  }
  
  public void pushTaskData(Collection<Map<String, Object>> taskResults, String sessionID) throws Exception {
    URL url = null;
    try {
      url = new URL(pushTaskDataUrl + "&sessionID=" + sessionID);
    }
    catch (MalformedURLException e) {
      TTLog.log("Invalid controller URL: " + this.controllerUrl, e);
      throw new RuntimeException(e);
    }
    postJsonCollection(url, taskResults, sessionID);
  }
  
  /**
   * Sends an HTTP GET request to 'url' and returns the response body as a string.
   * If gzip is received from the server, it is transparently uncompressed.
   * 
   * @param url
   * @return String containing the response body
   * @throws IOException Thrown if the GET fails
   */
  private String fetchBody(URL url) throws IOException {
    final HttpGet httpGet = new HttpGet(url.toString());
    httpGet.addHeader("Accept-Encoding", "gzip");

    final HttpResponse response = executeWithRetries(httpGet);
    if (response == null)
      return null;
    final HttpEntity entity = response.getEntity();

    int bytesRecvd = measureHeaders(response.getAllHeaders());
    bytesRecvd += (int)entity.getContentLength();
    TTNetworkBytesRecvdMonitor.updateDataRecvdByTTD(bytesRecvd);
    
    try {
      boolean ungzip = false; // If input is gzip compressed, ungzip it

      Header header = response.getFirstHeader("Content-Encoding");
      if (header != null){
        if (header.getValue().equals("gzip"))
          ungzip = true;
      }

      String body = null;
      
      if (ungzip) { // Uncompress gzip
        InputStream is = new GZIPInputStream(entity.getContent());
        try {
          String charset = EntityUtils.getContentCharSet(entity);
          if (charset == null)
            charset = HTTP.DEFAULT_CONTENT_CHARSET;
          body = IOUtils.toString(is, charset);
        }
        finally {
          is.close();
        }
      }
      else { // Not gzip compressed
        body = EntityUtils.toString(entity);
      }
      if(! "[]".equals(body))
        TTLog.log("Server response body: " + body);
      return  body;
    }
    
    finally {
      entity.consumeContent();
    }
  }
  
  /**
   * Returns true if Boomerang is present in the application.
   * 
   * @return A boolean value.
   */
  private boolean isBoomerangPresent() {
    if (!boomerangChecked) {
      try {
        Class.forName("com.dalnonex.android.boomerang.BoomerangDriver");
        boomerangPresent = true;
      }
      catch (ClassNotFoundException e) {
        boomerangPresent = false;
      }
    }

    return boomerangPresent;
  }
  
  /**
   * Converts a Collection of JavaScript objects to JSON, compresses them, and performs an HTTP POST
   * uploading the request body to url. The JSON content is compressed with gzip, and encrypted with
   * DES.
   * 
   * @param url URL
   * @param jsonCollection Collection<Map<String, Object>> to be converted to JSON text.
   * @throws IOException Thrown if the POST operation fails.
   */
  private void postJsonCollection(URL url, Collection<Map<String, Object>> jsonCollection, String sessionID) throws IOException {
    String json = jsonCollection == null ? "<null>" : (new JsonCollection(jsonCollection)).toString();
    postPayload(url, json, sessionID);
  }

  /**
   * Perform an HTTP POST request uploading data to url. The data is compressed with gzip, and
   * encrypted with DES.
   * 
   * @param url
   * @param json
   * @throws IOException Thrown if the POST operation fails.
   */
  private void postPayload(URL url, String json, String sessionID) throws IOException {
    byte[] compressed = gzipCompress(json); // Compress payload

    boolean doCompression = true;

    if (compressed == null || (compressed.length == 0 && json.length() > 0)) {
      TTLog.log("Compression failed. Sending non-compressed data to server.");
      compressed = json.getBytes();
      doCompression = false;
    }

    // If Boomerang is not embedded in this application, the payload is
    // encrypted with a key taken from the device fingerprint.

    boolean encrypted = false;
    int randPos = 0;

    if (isBoomerangPresent() == false) {
      try {
        final String deviceModel = Build.MODEL;
        final String androidVersion = Build.VERSION.RELEASE;
        final byte[] deviceFingerprint = sha512Digest(deviceModel
            + androidVersion + coordinatorToken + sessionID);
        final int maxLen = deviceFingerprint.length;

        // Select an 8 byte subset of the Device fingerprint by
        // generating a random position in it.
        randPos = secureRandom.nextInt(maxLen - 8);
        final byte[] kb = new byte[8];
        System.arraycopy(deviceFingerprint, randPos, kb, 0, 8);

        compressed = desEncrypt(kb, compressed);
        encrypted = true;
      } 
      catch (GeneralSecurityException e) {
        TTLog.log("Encryption failed.", e);
        final IOException ioe = new IOException("Encryption failed");
        ioe.initCause(e);
        throw ioe;
      }
    }

    final HttpPost httpPost = new HttpPost(url.toString());
    httpPost.setHeader("Content-Type", "application/json");

    if (doCompression)
      httpPost.setHeader("Content-Encoding", "gzip");

    httpPost.setHeader("X-Encrypted", encrypted ? "yes" : "no");

    final HttpEntity entity = new ByteArrayEntity(compressed);
    httpPost.setEntity(entity);
    if (isBoomerangPresent() == false) {
      httpPost.setHeader("X-Kpos", Integer.toString(randPos));
    }
    TTNetworkBytesSentMonitor.updateDataSentByTTD(compressed.length+measureHeaders(httpPost.getAllHeaders()));
    final HttpResponse response = executeWithRetries(httpPost);
    if (response != null && response.getEntity() != null)
      response.getEntity().consumeContent();
  }
    
  /**
   * Executes an HTTP request, using a new DefaultHttpClient object, retrying up to MAX_RETRIES
   * times.  The method returns on the first successful response.
   * 
   * @throws IOException Thrown if the Nth successive HTTP request fails.
   */
  private HttpResponse executeWithRetries(HttpUriRequest httpRequest) throws IOException {
    
    requestCount++;
    if (requestCount % ALIVE_LOG_INTERVAL == 0)
      TTLog.log("Alive (processed " + requestCount + " requests)");
    HttpResponse response = null;

    int attempts = 0;
     
    // Just to make the request unique
    httpRequest.setHeader("X-Confirmation-ID", UUID.randomUUID().toString());

    HttpParams httpParams = new BasicHttpParams();
    httpParams.setIntParameter("http.connection.timeout", HTTP_TIMEOUT_MILLIS);
    httpParams.setIntParameter("http.socket.timeout", HTTP_TIMEOUT_MILLIS);
    
    while (attempts++ < MAX_RETRIES) {
      if (attempts > 1) {
        try {  // Wait for RETRY_DELAY_MILLIS before re-trying
          Thread.sleep(RETRY_DELAY_MILLIS);
        } 
        catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new InterruptedIOException("Interrupted during retry delay");
        }
      }
      
      try {
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        try {
            response = httpClient.execute(httpRequest);
        }
        catch(SSLException x){
            TTLog.log("SSL Error: " + x);
            TouchTestCache.getInstance().getActivity().runOnUiThread(new Runnable() {
                public void run() 
                {
                    TTAlertView.getSharedAlertView().alert(TouchTestCache.getInstance().getActivity(), "Touch.Test Service Couldn't Connect", "Please make sure that current time is set properly on your device." +
                            " Also make sure that controller to which you are sending the data has a valid certificate.", "Ok");
                }
            });
            // Wait longer than the usual retry delay after an SSL error.
            try {  
              Thread.sleep(HTTP_TIMEOUT_MILLIS);
            } 
            catch (InterruptedException ignored) { 
              // no-op
            }          
            httpClient.getConnectionManager().shutdown();
            continue;
        }
        catch (IOException x) {
            httpClient.getConnectionManager().shutdown();
            throw x;
        }
        int statusCode = HttpStatus.SC_GONE;
        if(response != null)
        {
            statusCode = response.getStatusLine().getStatusCode();          
        }
        
        // Always log abnormal status code
        if(statusCode != HttpStatus.SC_OK)
        {
          TTLog.log("HTTP status code: " + statusCode);
        }
        if (statusCode == HttpStatus.SC_OK) 
          break;
        else if(statusCode == HttpStatus.SC_UNAUTHORIZED){
          TTLog.log("Server decryption failed.");
          TouchTestCache.getInstance().getActivity().runOnUiThread(new Runnable() {
            public void run() 
            {
              TTAlertView.getSharedAlertView().alert(TouchTestCache.getInstance().getActivity(), "Service has been shutdown.", "Service is cancelled by the controller. Please report to system administrator.", "Ok");
            }
          });
          TTLog.logInfo("HTTP request failed.");
          break;
        }
        else if(statusCode == HttpStatus.SC_GONE){
          // For session
          TTLog.logInfo("Connection or session is no longer valid.  Exiting.");
          if (!TTShutdownEvent.getSharedManager().isSystemShuttingDown()) {
            TTLaunchDeviceAgent.launchDeviceAgentOnSessionTerminate(TouchTestCache.getInstance().getSessionSettings(), TouchTestCache.getInstance().getActivity());
          }
          httpClient.getConnectionManager().shutdown();
          return null;
        }
        TTLog.logInfo("Unexpected status code " + statusCode + "; re-trying.");
        httpClient.getConnectionManager().shutdown();
      } 
      catch (IOException e) {
        TTLog.log("HTTP request failed; re-trying.", e);
      }     
    }
    
    if (attempts > MAX_RETRIES) {
      throw new IOException("Network failure: Maximum number of retries exceeded.");
    }
    
    return response;
  }
  
  private byte[] gzipCompress(String uncompressed) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    OutputStream gzipOutputStream = new GZIPOutputStream(baos);

    try {
      gzipOutputStream.write(uncompressed.getBytes());
      gzipOutputStream.flush();
    }
    finally {
      gzipOutputStream.close();
    }
    return baos.toByteArray();
  }

  /**
   * @return An approximate count of the number of bytes required to transmit an HTTP header block
   * @param headers
   */
  private int measureHeaders(Header[] headers) {
    int headerBytes = 0;
    for (int i=0; i<headers.length; i++) {
      headerBytes += headers[i].getName().length();
      headerBytes += 1;
      headerBytes += 1;
      headerBytes += headers[i].getValue().length();
      headerBytes += 2;
    }
    return headerBytes;
  }

  private byte[] sha512Digest(String input) throws GeneralSecurityException,
      IOException {
    final MessageDigest d = MessageDigest.getInstance("SHA-512");
    final byte[] fp = input.getBytes("UTF8");
    return d.digest(fp);
  }

  private byte[] desEncrypt(byte[] kb, byte[] messageBytes)
      throws GeneralSecurityException {
    final SecretKeySpec ks = new SecretKeySpec(kb, "DES");
    final Cipher c = Cipher.getInstance("DES/CBC/PKCS7Padding", "BC");
    final byte[] zeroIV = new byte[8];
    c.init(Cipher.ENCRYPT_MODE, ks, new IvParameterSpec(zeroIV));

    // Allocate an output byte array
    final byte[] output = new byte[c.getOutputSize(messageBytes.length)];

    int outputLen = c.update(messageBytes, 0, messageBytes.length, output, 0);
    c.doFinal(output, outputLen);
    return output;
  }
}
