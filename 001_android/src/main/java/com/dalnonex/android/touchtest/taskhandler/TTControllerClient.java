package com.dalnonex.android.touchtest.taskhandler;

import android.app.AlertDialog;
import android.os.Build;

import com.dalnonex.android.touchtest.TTDevice;
import com.dalnonex.android.touchtest.TTLaunchDeviceAgent;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestCache;
import com.dalnonex.jackson.map.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Client for communicating with the TouchTest Controller.
 */

public class TTControllerClient {
	// Number of times to re-issue HTTP requests if they fail
	private static final int MAX_HTTP_RETRIES = 5;
	private static final int HTTP_RETRY_DELAY = 1000;
	private static final int HTTP_TIMEOUT = 1000 * 10;

	// Token for the coordinator
	private String m_token;

	// Base URL for controller
	private String m_controllerURL;

	// URLs for getting tasks and posting responses
	private String m_getTasksURLString;
	private String m_getSessionAttributesURLString;
	private String m_postTaskResponsesURLString;
	private String m_pushTaskDataURLString;

	// Source of the random key start position used when encrypting requests
	private Random m_random = new SecureRandom();

	/**
	 * Constructor.
	 */
	public TTControllerClient(String controllerURL, String coordinatorToken) {
		m_token = coordinatorToken;
		m_controllerURL = controllerURL;

		// String of parameters to append to URLs
		String urlParamsString = "&agentToken=" + coordinatorToken;

		// Store the URLs
		m_getTasksURLString = controllerURL + "?method=getTasks"+ urlParamsString;
		m_getSessionAttributesURLString = controllerURL + "?method=getSessionAttributes";
		m_postTaskResponsesURLString = controllerURL + "?method=postTaskResponses" + urlParamsString;
		m_pushTaskDataURLString = controllerURL + "?method=pushTaskData" + urlParamsString;

		// The agent token is left out of the logged URLs
		TTLog.log("TTControllerClient.getTasksURLString = " + controllerURL + "?method=getTasks");
		TTLog.log("TTControllerClient.getSessionAttributesURLString = " + m_getSessionAttributesURLString);
		TTLog.log("TTControllerClient.postTaskResponsesURLString = " + controllerURL + "?method=postTaskResponses");
		TTLog.log("TTControllerClient.pushTaskDataURLString = " + controllerURL + "?method=pushTaskData");
	}

	/**
	 * Gets the tasks for this session from the controller.
	 */
	public Collection<Task> getTasks(String sessionID) throws Exception {
		// Get the URL
		URL getTasksURL = null;
		try {
			getTasksURL = new URL(m_getTasksURLString + "&sessionID=" + sessionID);
		} catch (MalformedURLException e) {
			TTLog.log("Invalid controller URL: " + m_controllerURL, e);
			throw new RuntimeException(e); // Probably a bug
		}

		// Connect to the controller with a GET.
		String responseJSON = sendGet(getTasksURL);

		// Check if the response is empty.
		if (responseJSON.length() < 10) {
			return new ArrayList<Task>();
		}

		// Parse as JSON and return a Collection
		ObjectMapper oJSONMapper = new ObjectMapper();
		Task[] oTasks = oJSONMapper.readValue(responseJSON, Task[].class);
		return Arrays.asList(oTasks);
	}

	/**
	 * Gets session attributes for this session from the controller.
	 */
	public String getSessionAttributes(String sessionID) throws Exception {
		// Get the URL
		URL getSessionAttributesURL = null;
		try {
			getSessionAttributesURL = new URL(m_getSessionAttributesURLString + "&sessionID=" + sessionID);
		} catch (MalformedURLException e) {
			TTLog.log("Invalid controller URL: " + m_controllerURL, e);
			throw new RuntimeException(e); // Probably a bug
		}

		// Connect to the controller with a GET.
		return sendGet(getSessionAttributesURL);
	}

	public void putTaskResponses(Collection<Map<String, Object>> responses, String sessionID)
			throws Exception {
		// Get the URL
		URL postTaskResponsesURL = null;
		try {
			postTaskResponsesURL = new URL(m_postTaskResponsesURLString + "&sessionID=" + sessionID);
		} catch (MalformedURLException e) {
			TTLog.log("Invalid controller URL: " + m_controllerURL, e);
			throw new RuntimeException(e); // Probably a bug
		}

		// Log responses
		TTLog.log("Number of responses to post: " + responses.size());

		// Send the responses via a POST
		sendPost(postTaskResponsesURL, responses, sessionID);
	}

	public void pushTaskData(Collection<Map<String, Object>> data, String sessionID) throws Exception {
		// Get the URL
		URL pushTaskDataURL = null;
		try {
			pushTaskDataURL = new URL(m_pushTaskDataURLString + "&sessionID=" + sessionID);
		} catch (MalformedURLException e) {
			TTLog.log("Invalid controller URL: " + m_controllerURL, e);
			throw new RuntimeException(e); // Probably a bug
		}

		// Send the data via a POST
		sendPost(pushTaskDataURL, data, sessionID);
	}

	/**
	 * Sends an HTTP GET to the specified URL and returns the response body.
	 */

	private String sendGet(URL url) throws IOException {
		// Create the request & ask for gzip
		HttpGet httpGet = new HttpGet(url.toString());
		httpGet.addHeader("Accept-Encoding", "gzip");

		// Send the request
		HttpResponse response = sendRequest(httpGet);
		if (response == null) {
			throw new IOException("Request to controller failed");
		}
		HttpEntity entity = response.getEntity();

		try {       

			// log the number of bytes received
			Class<?> ttNetworkBytesRecvdMonitor = Class.forName("com.dalnonex.android.touchtest.monitoring.TTNetworkBytesRecvdMonitor");
			Method updateDataRecvdByTTD;
			
			updateDataRecvdByTTD = ttNetworkBytesRecvdMonitor.getDeclaredMethod("updateDataRecvdByTTD", Integer.class);
			
			updateDataRecvdByTTD.invoke(null, (int) entity.getContentLength());
				

			// log the response headers as well
			int headerSize = getHeaderSize(response.getAllHeaders());
			updateDataRecvdByTTD.invoke(null, headerSize);

		} catch (Exception ex) {
			TTLog.log("Exception received from sendPost method: ", ex);
		}

		try {
			// Inflate the response if it was compressed
			boolean gzipped = false;

			Header contentEncoding = response.getFirstHeader("Content-Encoding");

			if (contentEncoding != null) {
				if (contentEncoding.getValue().equals("gzip")) {
					gzipped = true;
				}
			}

			// Read the response
			String responseJSON;

			if (gzipped) {
				TTLog.log("Response is compressed.");
				InputStream inputStream = new GZIPInputStream(entity.getContent());
				try {
					String charset = EntityUtils.getContentCharSet(entity);
					responseJSON = IOUtils.toString(inputStream, charset);
				} finally {
					inputStream.close();
				}
			} else {
				responseJSON = EntityUtils.toString(entity);
			}

			// Print it out
			TTLog.log("Server response body: " + responseJSON);

			return responseJSON;
		} finally {
			// Consume the response so we can reuse the connection.
			entity.consumeContent();
		}
	}

	/**
	 * Sends an HTTP POST with the specified content (list of maps) to the
	 * specified URL.
	 */
	private void sendPost(URL url, Collection<Map<String, Object>> content, String sessionID)
			throws IOException {

		// Serialize the responses
		ObjectMapper oJSONMapper = new ObjectMapper();
		String requestBody = (content != null) ? oJSONMapper.writeValueAsString(content) : "<null>";
		TTLog.log("Request body: " + requestBody);
		sendPost(url, requestBody, sessionID);
	}

	/**
	 * Sends an HTTP POST with the specified String to the specified URL. If
	 * encryption fails, an IOException is thrown.
	 */
	private void sendPost(URL url, String requestBody, String sessionID) throws IOException {
		byte[] requestData = compress(requestBody);

		TTLog.log("Compressed " + requestBody.length() + " byte to " + requestData.length);

		try {
			//
			// The device identity, token and session ID are hashed together.
			// We'll use 8 bytes of the resulting hash at a random starting
			// point as the key. The server will check all possible starting
			// points.

			byte[] keyMaterial = sha512(TTDevice.getDeviceIdentifier() + Build.MODEL + Build.VERSION.RELEASE + m_token + sessionID );

			int keyMaterialLength = keyMaterial.length;

			int keyStartPosition = m_random.nextInt(keyMaterialLength - 8);
			byte[] key = new byte[8];
			System.arraycopy(keyMaterial, keyStartPosition, key, 0, 8);

			requestData = encrypt(key, requestData);

			HttpPost httpPost = new HttpPost(url.toString());
			httpPost.setHeader("Content-Type", "application/json");
			httpPost.setHeader("Content-Encoding", "gzip");

			HttpEntity jsonEntity = new ByteArrayEntity(requestData);

			httpPost.setEntity(jsonEntity);

			// Send the key start position
			httpPost.setHeader("X-Kpos", Integer.toString(keyStartPosition));

			try {

				// log the number of bytes sent along with the request
				Class<?> ttNetworkBytesSentMonitor = Class.forName("com.dalnonex.android.touchtest.monitoring.TTNetworkBytesSentMonitor");
				Method updateDataSentByTTD;

				updateDataSentByTTD = ttNetworkBytesSentMonitor.getDeclaredMethod("updateDataSentByTTD", Integer.class);
				
				updateDataSentByTTD.invoke(null, requestData.length);

				// log the request headers as well
				int headerSize = getHeaderSize(httpPost.getAllHeaders());
				updateDataSentByTTD.invoke(null, headerSize);
			} catch (Exception ex) {
				TTLog.log("Exception received from sendPost method: ", ex);
			}

			// Send the request
			HttpResponse response = sendRequest(httpPost);
			if (response != null) {
				consumeQuietly(response);
			}
			if (response == null || response.getStatusLine().getStatusCode() != 200) {
				throw new IOException("Request to controller failed");
			}

		} catch (GeneralSecurityException e) {
			TTLog.log("Encryption failed.", e);
			IOException ioe = new IOException("Encryption failed");
			ioe.initCause(e);
			throw ioe;
		}
	}

	/**
	 * Sends an HTTP request.
	 */
	private HttpResponse sendRequest(HttpUriRequest request) throws IOException {
		
		
		HttpResponse response = null;
		int attempts = 0;

		// Create a confirmation ID.
		String confirmationID = UUID.randomUUID().toString();

		// here we set the request confirmation id
		request.setHeader("X-Confirmation-ID", confirmationID);

		// build our params
		HttpParams clientParams = new BasicHttpParams();

		// if the server does not reply in the specified time let's give up
		HttpConnectionParams.setConnectionTimeout(clientParams, HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(clientParams, HTTP_TIMEOUT);

		HttpClient httpClient = new DefaultHttpClient(clientParams);

		// Wait for the response and return if successful. Try again if it fails.
		// This is implemented slightly differently, to treat HTTP 410 errors
		// differently
		while (attempts++ < MAX_HTTP_RETRIES) {
			if (attempts > 1) {
				try {
					Thread.sleep(HTTP_RETRY_DELAY);
				} catch (InterruptedException e) {
				}
			}

			try {
				// Send the request allowing redirects.
				response = httpClient.execute(request);

				int statusCode = response.getStatusLine().getStatusCode();

				TTLog.log("HTTP status code: " + statusCode);

				if (statusCode == 200) {
					TTLog.log("HTTP request succeeded.");
					break;
				}
				else if (statusCode == 401) {
					TTLog.log("Server decryption failed.");

					// Show an alert dialog on the main activity.
					TouchTestCache.getInstance().getActivity().runOnUiThread(new Runnable() {
						public void run() {
							try {
								AlertDialog alert = new AlertDialog.Builder(
										TouchTestCache.getInstance().getActivity()).setTitle("Device Mismatch")
										.setMessage(
												"This device's information does not match the server's records.  " +
												"Please clear your cookies and try again.  " +
												"If this error persists, contact Acme Support.").create();

								alert.show();
							} catch (Exception e) {
								TTLog.log("Failed to show alert.", e);
							}
						}
					});

					TTLog.logInfo("HTTP request failed.");

					break;
				}
				else if (statusCode == 410) {
					TTLog.logInfo("Connection or session is no longer valid.  Exiting.");

					// The session has ended; launch the device agent.
					TTLaunchDeviceAgent.launchDeviceAgentOnSessionTerminate(
							TouchTestCache.getInstance().getSessionSettings(),
							TouchTestCache.getInstance().getActivity());

					consumeQuietly(response);
					response = null;
					break;
				}
				else {
					TTLog.logInfo("Unexpected status code " + statusCode + "; re-trying.");
					consumeQuietly(response);
					response = null;
				}
			} catch (IOException e) {
				TTLog.log("HTTP request failed; re-trying.", e);
			}
		}

		return response;
	}

	/**
	 * Consumes the response body so the connection is released.
	 */
	private void consumeQuietly(HttpResponse response) {
		try {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				entity.consumeContent();
			}
		} catch (IOException e) {
			TTLog.log("Failed to release the connection.", e);
		}
	}

	/**
	 * Compresses the data in the specified string using GZIP
	 */
	private byte[] compress(String s) throws IOException {
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		OutputStream outputStream = new GZIPOutputStream(byteOutputStream);

		try {
			outputStream.write(s.getBytes());
			outputStream.flush();
		} finally {
			outputStream.close();
		}

		return byteOutputStream.toByteArray();
	}

	/**
	 * Calculates the size of the header
	 */
	private int getHeaderSize(Header[] headerFields) {

		int numberOfBytes = 0;
		for (int i = 0; i < headerFields.length; i++) {
			// the header fields are formated like Name: value\r\n
			// this method returns the number of bytes in this form
			numberOfBytes += headerFields[i].getName().length();

			// add one for the :
			numberOfBytes++;

			// add one for space
			numberOfBytes++;

			// get the value from the value pair
			numberOfBytes += headerFields[i].getValue().length();

			// add 2 for the CRLF
			numberOfBytes += 2;
		}

		return numberOfBytes;
	}

	/**
	 * Calculates a SHA-512 hash of the argument.
	 */
	private byte[] sha512(String data) throws GeneralSecurityException, IOException {
		MessageDigest digest = MessageDigest.getInstance("SHA-512");
		return digest.digest(data.getBytes("UTF8"));
	}

	/**
	 * Encrypts the input bytes with the specified key
	 */
	private byte[] encrypt(byte[] key, byte[] input) throws GeneralSecurityException {
		SecretKey desKey = new SecretKeySpec(key, "DES");
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS7Padding", "BC");

		byte[] ZERO_BYTES = { 0, 0, 0, 0, 0, 0, 0, 0 };
		IvParameterSpec zeroIv = new IvParameterSpec(ZERO_BYTES);
		cipher.init(Cipher.ENCRYPT_MODE, desKey, zeroIv);

		byte[] encrypted = new byte[cipher.getOutputSize(input.length)];
		int length = cipher.update(input, 0, input.length, encrypted, 0);
		cipher.doFinal(encrypted, length);

		return encrypted;
	}
}
