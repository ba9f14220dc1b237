package com.dalnonex.android.touchtest;

import java.util.HashMap;
import java.util.Map;

/**
class TouchTestHelper
This class is a collection of helper functions
*/
public class TouchTestHelper {
	
	/**
	 * getLaunchParams
	 * Returns the session settings from the query string as a map.
	 * @param queryString
	 * 
	 */
	public static Map<String, String> getLaunchParams(String queryString) {
		
		// create an array of query parameters
		String[] queryParams = queryString.split("&");
		Map<String, String> parameters = new HashMap<String, String>();
											
		// need to split query parameters into key:value pairs
		for (String param : queryParams) {
			String[] paramArr = param.split("=");
			String key = paramArr[0];
			String value = paramArr.length > 1 ? paramArr[1] : "";
			TTLog.log(key+"="+value);
			parameters.put(key, value); 
		}
		
		return parameters;
	}

	/**
	 * This will block until runnable completes
	 */
	public static void runOnUiThread(final Runnable runnable) throws Exception
	{
	    final Object lock = new Object();
	    
	    final Exception[] exceptions  = new Exception[] {null};
	    
		Runnable r = new Runnable() {
            public void run() {
                try {
                    runnable.run();
                } catch (Exception ex) {
                    exceptions[0] = ex;
                }
                synchronized (lock) {
                    lock.notify();
                }
            }
        };

        synchronized (lock) {
        	TouchTestCache.getInstance().getActivity().runOnUiThread (r);
            lock.wait();
        }
        
        if (exceptions[0] != null)
        {
            TTLog.log("Exception occurred in UI thread.",exceptions[0]);
            throw exceptions[0];
        }
	}
}
