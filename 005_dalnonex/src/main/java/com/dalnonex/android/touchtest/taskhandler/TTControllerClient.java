/*
 * Talks to a controller server over HTTP to fetch tasks, post task responses and push task data.
 * All three endpoint URLs are built once in the constructor with the agent token, and each call
 * appends a sessionID. GETs go through sendGet, which unpacks a gzipped reply. POST content is
 * turned into JSON, gzip-compressed, and DES-encrypted with a key cut from a SHA-512 hash of
 * device, build, token and session details; the key offset is sent in an X-Kpos header. Every
 * request passes through sendRequest, which handles retries and the 401 and 410 status codes.
 */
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
import java.io.InterruptedIOException;
import java.io.OutputStream;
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
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class TTControllerClient {
    
    /**
     * Counts total attempts, not extra retries: the loop in sendRequest runs at most five times.
     */
    private static final int MAX_HTTP_RETRIES = 5;
	/**
	 * Pause before each attempt after the first, so a request waits through at most four pauses,
	 * about 4 seconds in all.
	 */
	private static final int HTTP_RETRY_DELAY = 1000; // in milliseconds
	/**
	 * Used for both the connect timeout and the socket read timeout.
	 */
	private static final int HTTP_TIMEOUT = 10000; // in milliseconds
	
    /**
     * Agent token; it is placed in every URL and also mixed into the key material hashed in
     * sendPost.
     */
    private String m_token;
    private String m_controllerURL;
    private String m_getTasksURLString;
    private String m_postTaskResponsesURLString;
    private String m_pushTaskDataURLString;
    /**
     * Used only to pick the key offset in sendPost.
     */
    private Random m_random = new SecureRandom();

    /**
     * Public constructor
     * 
     * @param controllerURL the controller URL
     * @param coordinatorToken the agent token sent with every request
     */
    public TTControllerClient(String controllerURL, String coordinatorToken) {
        m_token = coordinatorToken;
        m_controllerURL = controllerURL;

        // The token is appended as-is, and the resulting query is left open so each call can add
        // "&sessionID=...".
        String urlParamsString = "&agentToken=" + coordinatorToken;
        // The logged copies replace the token, so these log lines never contain it.
        String loggedParamsString = "&agentToken=<redacted>";

        m_getTasksURLString = controllerURL + "?method=getTasks" + urlParamsString;
        m_postTaskResponsesURLString = controllerURL + "?method=postTaskResponses" + urlParamsString;
        m_pushTaskDataURLString = controllerURL + "?method=pushTaskData" + urlParamsString;
        TTLog.log("TTControllerClient.getTasksURLString = " + controllerURL + "?method=getTasks" + loggedParamsString);
        TTLog.log("TTControllerClient.postTaskResponsesURLString = " + controllerURL + "?method=postTaskResponses" + loggedParamsString);
        TTLog.log("TTControllerClient.pushTaskDataURLString = " + controllerURL + "?method=pushTaskData" + loggedParamsString);
    }

    /**
     * Make an HTTP request to URL and get the tasks as JSON string from the server
     * 
     * @return a collection of tasks, if any
     * @throws java.lang.Exception
     */
    public Collection<Task> getTasks(String sessionID) throws Exception {
        URL getTasksURL = null;
        try {
            getTasksURL = new URL(m_getTasksURLString + "&sessionID=" + sessionID);
        } catch (MalformedURLException e) {
            TTLog.log("Invalid controller URL: " + m_controllerURL, e);
            throw new RuntimeException(e);
        }

		// sendGet throws IOException when the server answers 410 or all attempts fail; a 401 reply
		// still has its body read and returned.
		String responseJSON = sendGet( getTasksURL );
		
        /* Responses this short hold no tasks; no need to parse them. */
        if (responseJSON.length() < 10) {
            // Example: an empty body or "[]" (2 characters) yields an empty list without calling
            // the parser; any body of 10 or more characters is parsed.
            return new ArrayList<Task>();
        }

        // Parsing failures propagate to the caller through the declared Exception.
        return Task.getTaskCollectionFromJSONString(responseJSON);
    }

    /**
     * Makes an HTTP POST request to the server with input parameter map
     * 
     * @param responses The task responses to put
     * @param sessionID The session ID passed to task handler
     * @throws java.lang.Exception
     */
    public void putTaskResponses(Collection<Map<String, Object>> responses, String sessionID) throws Exception {
        URL postTaskResponsesURL = null;
        try {
            postTaskResponsesURL = new URL(m_postTaskResponsesURLString + "&sessionID=" + sessionID);
        } catch (MalformedURLException e) {
            TTLog.log("Invalid controller URL: " + m_controllerURL, e);
            throw new RuntimeException(e);
        }

        // responses must be non-null here, because size() is called on it before sending.
        TTLog.log("Number of responses to post: " + responses.size());

        sendPost(postTaskResponsesURL, responses, sessionID);
    }
    
    /**
     * Makes an HTTP POST request to the server with input parameter map
     * 
     * @param data The task data to push
     * @param sessionID The session ID passed to task handler
     * @throws java.lang.Exception
     */
    public void pushTaskData(Collection<Map<String, Object>> data, String sessionID) throws Exception {
        URL pushTaskDataURL = null;
        try {
            pushTaskDataURL = new URL(m_pushTaskDataURLString + "&sessionID=" + sessionID);
        } catch (MalformedURLException e) {
            TTLog.log("Invalid controller URL: " + m_controllerURL, e);
            throw new RuntimeException(e);
        }
    	
        // No size is taken here, so a null data collection reaches sendPost and is posted as the
        // text "<null>".
        sendPost(pushTaskDataURL, data, sessionID);
    }
    
    private String sendGet( URL url ) throws IOException {
        HttpGet httpGet = new HttpGet(url.toString());
        // Asks for gzip; the reply is unpacked below only if the server actually marks it as gzip.
        httpGet.addHeader("Accept-Encoding", "gzip");

    	HttpResponse response = sendRequest( httpGet );
    	// sendRequest returns null only for a 410 status, after it has already started the agent
    	// relaunch.
    	if ( response == null ) {
    		throw new IOException( "Connection or session is no longer valid." );
    	}
        HttpEntity entity = response.getEntity();
        
        try {
        	
        	/* Uncompress the response if the server sent it gzipped. */
        	boolean gzipped = false;
        	Header contentEncoding = response.getFirstHeader("Content-Encoding");
        	// The value is compared exactly, so a value such as "GZIP" is read as plain text.
        	if ( contentEncoding != null && contentEncoding.getValue().equals("gzip") ) {
        		gzipped = true;
        	}

            String responseJSON;
        	if ( gzipped ) {
        		TTLog.log(  "Response is compressed." );
        		InputStream inputStream = new GZIPInputStream( entity.getContent() );
        		try {
        			// The charset comes from the entity's Content-Type header, while the bytes are
        			// read from the unpacked stream.
        			String charset = EntityUtils.getContentCharSet( entity );
        			responseJSON = IOUtils.toString( inputStream, charset );
        		} finally {
        			inputStream.close();
        		}
        	} else {
        		responseJSON = EntityUtils.toString( entity );
        	}

            TTLog.log("Server response body: " + responseJSON);
            return responseJSON;
        } finally {
        	// Runs on both success and failure, so the response body is drained either way.
        	entity.consumeContent();
        }
	}

	private void sendPost(URL url, Collection<Map<String, Object>> content, String sessionID) throws IOException {
    	
    	/* Convert the content to JSON */
        ObjectMapper oJSONMapper = new ObjectMapper();

        String requestBody;
        if ( content != null ) {
        	// A new ObjectMapper is used on each call; a value it cannot write makes this throw,
        	// and the IOException propagates.
        	requestBody = oJSONMapper.writeValueAsString( content ); 
        } else {
        	// A null collection is sent as this literal text rather than as JSON null.
        	requestBody = "<null>";
        }
    	
    	TTLog.log( "Request body: " + requestBody );
    	
    	sendPost( url, requestBody, sessionID );
    }
    

	private void sendPost(URL url, String requestBody, String sessionID) throws IOException {
		// The data is gzipped first and encrypted second, so the bytes sent are the ciphertext of
		// the gzip stream.
		byte[] requestData = compress( requestBody );
        // Logs the character count of the body against the compressed byte count.
        TTLog.log( "Compressed " + requestBody.length() + " byte to " + requestData.length );
        
        try {
            /* Hash device, build, token and session details into key material. */
            String hashInput = TTDevice.getDeviceIdentifier() 
            					+ android.os.Build.MODEL 
            					+ Build.VERSION.RELEASE 
            					+ m_token + sessionID;
            // SHA-512 always yields 64 bytes, so keyMaterialLength below is 64.
            byte[] keyMaterial = sha512( hashInput );
            
            /* Generate a random start position in the key material hash, then use DES
             * to encrypt the request data.
             */
            int keyMaterialLength = keyMaterial.length;
            // nextInt(56) gives 0..55, so the 8 key bytes end at index 62 at most, inside the
            // 64-byte hash; for example, offset 10 takes bytes 10..17.
            int keyStartPosition = m_random.nextInt( keyMaterialLength - 8 );
            byte[] key = new byte[8];
            System.arraycopy( keyMaterial, keyStartPosition, key, 0, 8 );
            
            /* Encrypt our post data */
            requestData = encrypt( key, requestData );
            
            HttpPost httpPost = new HttpPost(url.toString());
            // The entity bytes are the DES output of the gzipped data, not the raw gzip stream
            // named by this header.
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("Content-Encoding", "gzip");
            
            HttpEntity jsonEntity = new ByteArrayEntity( requestData );
            httpPost.setEntity(jsonEntity);
            
            /* Add a custom header, X-Kpos, which will hold the start position of 
             * the key.
             */
            httpPost.setHeader( "X-Kpos", Integer.toString( keyStartPosition ) );
            
            // A 410 makes sendRequest return null, which releaseResponse accepts, so a POST to an
            // ended session returns normally. A 401 also returns normally.
            HttpResponse response = sendRequest( httpPost );
            releaseResponse( response );
            
        } catch (GeneralSecurityException e) {
        	TTLog.log( "Encryption failed.", e );
        	// Security failures, such as a missing provider or a bad key, are rewrapped as an
        	// IOException with the original as its cause, so callers handle one exception type.
        	IOException ioe = new IOException("Encryption failed");
        	ioe.initCause(e);
        	throw ioe;
        }
	}

	/**
	 * A generic method for sending requests and managing retry logic
	 * 
	 * @param request
	 * @return response
	 * @throws IOException
	 */
	private HttpResponse sendRequest(HttpUriRequest request) throws IOException {
		
		HttpResponse response = null;
		
		int attempts = 0;
		// One ID per request object, so every retry of the same request carries the same
		// X-Confirmation-ID.
		String confirmationID = UUID.randomUUID().toString();
        request.setHeader( "X-Confirmation-ID", confirmationID);
		
		HttpParams clientParams = new BasicHttpParams();
		clientParams.setIntParameter( CoreConnectionPNames.CONNECTION_TIMEOUT, HTTP_TIMEOUT );
		clientParams.setIntParameter( CoreConnectionPNames.SO_TIMEOUT, HTTP_TIMEOUT );
		// A new client is built on each call; nothing is shared between requests.
		HttpClient httpClient = new DefaultHttpClient( clientParams );
    	
		// attempts is incremented in the test, so the body sees 1..5 and the loop ends after the
		// fifth attempt.
		while (attempts++ < MAX_HTTP_RETRIES) {
			// No delay before the first attempt.
			if (attempts > 1) {
				try {
					Thread.sleep(HTTP_RETRY_DELAY);
				} catch (InterruptedException e) {
					/* sleep is interruptible. */
					Thread.currentThread().interrupt();
					// The interrupt flag is restored before aborting, so callers can still see the
					// interrupt.
					throw new InterruptedIOException( "Interrupted during retry delay" );
				}
			}

	        try {
	            response = httpClient.execute(request);
	            
	            int statusCode = response.getStatusLine().getStatusCode();
	            TTLog.log( "HTTP status code: " + statusCode );

	            switch( statusCode ) {
	            case 200: /* HTTP_OK */
	            	TTLog.log( "HTTP request succeeded." );
	            	// The caller owns a returned response and must consume its entity; sendGet and
	            	// sendPost both do.
	            	return response;
	            // A 401 is neither retried nor thrown: a warning is shown and the response is
	            // returned as if usable.
	            case 401: /* Unauthorized */
	            	TTLog.log( "Server decryption failed." );
	            	
	            	/* Display a warning message to inform the end-user */
	                TouchTestCache.getInstance().getActivity().runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                        try {
	                            // Built and shown inside the Runnable posted to the UI thread; any
	                            // failure here is only logged.
	                            AlertDialog alert = (new AlertDialog.Builder(TouchTestCache.getInstance().getActivity())).setTitle("Device Mismatch")
	                                            .setMessage("This device's information does not match the server's records.  Please clear your cookies and try again.  If this error persists, contact DALNONEX Support.").create();
	                            alert.show();
	                        } catch (Exception e) {
	                            TTLog.log("Failed to show alert.", e);
	                        }
	                    }
	                });
	            	
	            	TTLog.logInfo( "HTTP request failed." );
	            	// Callers receive this 401 response, and sendGet will read and return its
	            	// body.
	            	return response;
	            case 410: /* Gone */
	            	TTLog.logInfo( "Connection or session is no longer valid.  Exiting." );
	                // Relaunches the device agent with the cached session settings and activity
	                // before returning null to the caller.
	                TTLaunchDeviceAgent.launchDeviceAgentOnSessionTerminate( TouchTestCache.getInstance().getSessionSettings(), TouchTestCache.getInstance().getActivity() );
	            	return null;
	            default:
	            	/* Any other status code is retried */
	            	TTLog.logInfo("Unexpected status code " + statusCode + "; re-trying.");
	            	// The failed response's body is drained before the next attempt reuses the
	            	// same client.
	            	releaseResponse( response );
	            	break;
	            }

	        } catch( IOException e ) {
	        	// Network and timeout errors use up an attempt and fall through to the next pass
	        	// of the loop.
	        	TTLog.log( "HTTP request failed; re-trying.", e );
	        }
		}
		
		// Reached only after five attempts that each threw or got a status other than 200, 401 or
		// 410.
		throw new IOException( "HTTP request failed after " + MAX_HTTP_RETRIES + " attempts" );
	}

	private static void releaseResponse( HttpResponse response ) throws IOException {
		// Accepts null, which is what a 410 produces, and responses that have no body.
		if ( response != null && response.getEntity() != null ) {
			response.getEntity().consumeContent();
		}
	}
    
	/**
	 * Compresses a string to a byte array.
	 */
    private byte[] compress( String str ) throws IOException {
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        OutputStream outputStream = new GZIPOutputStream( byteOutputStream );

        try {
			// getBytes() uses the platform default charset, unlike sha512, which encodes as UTF-8.
			outputStream.write( str.getBytes() );
			outputStream.flush();
		} finally {
			outputStream.close();
		}
        
        // Read only after close(), which finishes the gzip stream and writes its trailer.
        return byteOutputStream.toByteArray();
    }
    
    /**
     * Hash an arbitrary string with SHA-512.
     * 
     * @param str
     * @return The hash of str
     */
    private byte[] sha512( String str ) throws GeneralSecurityException, IOException {
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        // UTF-8 makes the hash independent of the device's default charset for the same input
        // string.
        return digest.digest(str.getBytes("UTF8"));
    }
    
    /**
     * Encrypt an array of bytes using the specified key.
     * 
     * @param key
     * @param clear
     * @return The clear array after being encrypted with the key
     */
    private byte[] encrypt( byte[] key, byte[] clear ) throws GeneralSecurityException {
    	
        SecretKey desKey = new SecretKeySpec( key, "DES" );
        
        // The "BC" provider must be available; otherwise getInstance throws and sendPost reports
        // "Encryption failed".
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS7Padding", "BC" );
        final byte[] ZERO_BYTES = {0,0,0,0,0,0,0,0};
        // The IV is fixed and is not sent with the request; only the key offset travels in X-Kpos.
        IvParameterSpec zeroIv = new IvParameterSpec( ZERO_BYTES );
        cipher.init(Cipher.ENCRYPT_MODE, desKey, zeroIv);
        
        // The buffer is sized for the padded output: PKCS7 pads to whole 8-byte blocks, so 20
        // input bytes become 24.
        byte[] encrypted = new byte[cipher.getOutputSize( clear.length )];
        int enc_len = cipher.update( clear, 0, clear.length, encrypted, 0 );
        // doFinal writes the padded last block at enc_len, after the bytes that update already
        // produced.
        cipher.doFinal(encrypted, enc_len );
        
    	return encrypted;
    }
}
