/*
 * Runs the device-side monitoring session. Monitoring starts in one of two ways: from a MetricData
 * XML session attribute, which also queues a one-time demographics record, or from a
 * startMonitoring task. Starting launches a TTDataTransporter thread and builds one monitor per
 * recognised metric. getMonitoringData then returns, under a shared lock, JSON strings for the
 * metrics whose sample interval has passed. All session state is static, so every handler instance
 * shares it, and polls return nothing until a start has built the metric map.
 */
package com.dalnonex.android.touchtest.monitoring;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.dalnonex.android.touchtest.TTDevice;
import com.dalnonex.android.touchtest.TTLaunchDeviceAgent;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestCache;
import com.dalnonex.android.touchtest.taskhandler.TTDataTransporter;
import com.dalnonex.android.touchtest.taskhandler.TTSessionDictionary;
import com.dalnonex.android.touchtest.taskhandler.TTTaskHandler;
import com.dalnonex.android.touchtest.taskhandler.Task;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TTMonitoringTaskHandler implements TTTaskHandler {
	/**
	 * Gates getMonitoringData. startMonitoring raises it only after the metric map has been
	 * rebuilt.
	 */
	private static boolean isMonitoring = false;
	/**
	 * Set only by initWithSessionAttributes, and consumed by the first poll made while monitoring
	 * is on.
	 */
	private static boolean pushDemographics = false;
	private Map<String, String> settings;
	/**
	 * Null until the first parseMetrics call, then replaced as a whole on each start. It is keyed
	 * by the metric name exactly as supplied.
	 */
	private static Map<String,TTMetricMonitorBase> metricDictionary = null;
	private static final Object s_monitoringLock = new Object();
	/**
	 * Milliseconds. The loop checks the elapsed time before each one-second sleep, so a missing
	 * fix gives up on the first read after more than 5000 ms, about 5 to 6 seconds in all.
	 */
	private static int kLocationTimeout = 5000;
	
	public TTMonitoringTaskHandler(Map<String,String> settings){
		this.settings = settings;
	}
	
	/**
	 * Expects a JSON array whose elements are JSON object strings with "name" and "value". Only
	 * the first element named MetricData (in any case) is used. If an element has no "name", the
	 * JSONException ends the scan and is logged.
	 */
	public void initWithSessionAttributes(String strSessionAttributes){
		

		try {
			String metricDataXml = null;
			Map<String, Object> data = null;
			JSONArray attributes = new JSONArray(new JSONTokener(strSessionAttributes));
			for(int i=0; i< attributes.length(); i++){
				String strJson = attributes.getString(i);
				JSONObject attribute = new JSONObject(new JSONTokener(strJson));		
				if(attribute.getString("name").equalsIgnoreCase("MetricData")){
					metricDataXml = attribute.getString("value");
					break;
				}
			}
			// The demographics flag is set before starting, so the first poll after this start
			// includes demographics.
			if(!(metricDataXml==null || metricDataXml.isEmpty())){
				data = parseMetricDataXml(metricDataXml);
				pushDemographics = true;
				startMonitoring(settings,data);
			}
			
		} catch (JSONException ex) {
			TTLog.log("Exception received from initWithSessionAttributes method: ", ex);
		}
	}
	
	/**
	 * Collects the "metric" and "sampleRate" attributes of every Metric element, matching
	 * attribute names in any case, and ignores other attributes. For example, <Metric
	 * metric="MobileCPU" sampleRate="1000"/> becomes {metric=MobileCPU, sampleRate=1000}. On a
	 * parse error the exception is logged, and the "metrics" list is still returned with whatever
	 * was collected.
	 */
	private Map<String, Object> parseMetricDataXml(String metricDataXml){
		ArrayList<LinkedHashMap<String, String>> metricList = new ArrayList<LinkedHashMap<String, String>>();
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setExpandEntityReferences(false);
		try{
		  DocumentBuilder db = dbf.newDocumentBuilder();
		  InputSource is = new InputSource();
		  is.setCharacterStream(new StringReader(metricDataXml));
		  doc = db.parse(is); 
		  NodeList children = doc.getElementsByTagName("Metric");
		  for(int i =0; i < children.getLength(); i++){
			  LinkedHashMap<String, String> metric = new LinkedHashMap<String, String>();
			  NamedNodeMap attributes = children.item(i).getAttributes();
			  for(int j = 0; j < attributes.getLength(); j++){
				 String attributeName = attributes.item(j).getNodeName();
				 String attributeValue = attributes.item(j).getNodeValue();
				 if(attributeName.equalsIgnoreCase("metric")){
					 metric.put("metric", attributeValue);
				 } else if(attributeName.equalsIgnoreCase("sampleRate")){
					 metric.put("sampleRate", attributeValue);
				 }
			  }
			  metricList.add(metric);
		  }
		}catch(Exception ex){
			TTLog.log("Exception received from parseMetricDataXml method: ", ex);	
		}
		Map<String,Object> data = new HashMap<String,Object>();
		data.put("metrics", metricList);
		return data;
	}
	
	/**
	 * Task names match in any case. Only getDemographics returns a map; start, stop and unknown
	 * names return null. The startMonitoring task data must be a map whose "metrics" entry has the
	 * same shape that parseMetricDataXml produces.
	 */
	public Map<String, Object> handleTask(String taskName, Task task) {
		if(taskName.equalsIgnoreCase("startMonitoring")){
			TTLog.log("Starting the Monitoring session.");
			Map<String, Object> data = (Map<String, Object>) task.getData();
			startMonitoring(settings, data);		
		} else if(taskName.equalsIgnoreCase("stopMonitoring")){
			TTLog.log("Stopping the Monitoring session.");
			stopMonitoring();	
		} else if(taskName.equalsIgnoreCase("getDemographics")){
			return getDemographics();	
		} 
		return null;
	}
	
	/**
	 * Removes this session's entry from the shared session dictionary under its SessionID setting,
	 * then passes the settings and the cached activity to the device agent launcher.
	 */
	public void handleTerminate(){
		String sessionID = settings.get("SessionID");		
		TTSessionDictionary sessionDictionary = TTSessionDictionary.getSharedManager();
		sessionDictionary.removeObjectForKey(sessionID);			
		TTLog.log("Terminating the recording session. This may cause the app to exit.");
		TTLaunchDeviceAgent.launchDeviceAgentOnSessionTerminate(this.settings, TouchTestCache.getInstance().getActivity());		
	}

	public static Map<String, Object> getDemographics() {	
		Map<String,Object> demographicsDict = new HashMap<String,Object>();
		Map<String,Object> demographicsDataDict = new HashMap<String,Object>();
		
		String processorModel = TTDevice.deviceCPUModel();
		int processorCount = TTDevice.deviceCPUCount();
		int processorSpeed = TTDevice.deviceCPUSpeed();
		TTLog.log("CPU Model: " + processorModel);
		TTLog.log("CPU Count: " + processorCount);
		TTLog.log("CPU Speed: " + processorSpeed + " MHz");
		
		// Kept as a HashMap array because parseDict turns exactly this runtime class into a JSON
		// array.
		HashMap<String, String>[] processorArray = new HashMap[processorCount];
		for(int i=0; i<processorCount; i++){
			HashMap<String, String> processorDict = new HashMap<String, String>();
			processorDict.put("model", processorModel);
			processorDict.put("mhz", String.valueOf(processorSpeed));
			processorArray[i] = processorDict;
		}		
		demographicsDataDict.put("processors", processorArray);
		
		String osVersion = "Version " + Build.VERSION.RELEASE;
		TTLog.log("OS Version: " + osVersion);
		Map<String,String> osDataDict = new HashMap<String,String>();
		osDataDict.put("id", "Android");
		osDataDict.put("releaseName", osVersion);
		demographicsDataDict.put("operatingSystem", osDataDict);
		
		// The memory size reported by TTDevice is multiplied by 1000 and stored as a string; for
		// example, 2000000 becomes "2000000000".
		String memorySize = String.valueOf(TTDevice.deviceMemorySize() * 1000L);
		TTLog.log("Memory Size: " + memorySize + " Bytes");
		demographicsDataDict.put("memory", memorySize);
		
		// The location entry is added only when a fix arrives in time.
		Location location = getLocation();
		if (location != null) {
			TTLog.log("Location: " + location);
			Map<String, String> locationDataDict = new HashMap<String, String>();
			locationDataDict.put("latitude", String.valueOf(location.getLatitude()));
			locationDataDict.put("longitude", String.valueOf(location.getLongitude()));
			demographicsDataDict.put("location", locationDataDict);
		}
		demographicsDict.put("demographics", demographicsDataDict);
		demographicsDict.put("@class", "com.dalnonex.web.concerto.deviceagent.MonitorResponse");
		return demographicsDict;
	}
	
	/**
	 * Reads through the cached activity. Returns null if the GPS provider is disabled, no fix
	 * arrives within kLocationTimeout, or an exception is thrown. A throwaway TTLocationMonitor is
	 * polled once per second.
	 */
	private static Location getLocation(){
		Location location = null;
		Activity activity = TouchTestCache.getInstance().getActivity();
		LocationManager locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE );
		boolean isLocationProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);			
		if(isLocationProviderEnabled){			
			try{
				TTLocationMonitor locationMonitor = new TTLocationMonitor(-1);
				long startTime = System.currentTimeMillis();
				while(true){
					long	waitDuration = System.currentTimeMillis() - startTime;
					location = locationMonitor.getLocation();
					if(location != null || waitDuration > kLocationTimeout){break;}
					Thread.sleep(1000);
				}
			} catch (Exception ex) {
				TTLog.log("Exception from getLocation method: ", ex);
			}
		}
		return location;
	}
		
	/**
	 * Converts a map by the exact runtime class of each value. Strings are copied, HashMaps are
	 * converted recursively, and HashMap arrays become JSON arrays of objects. Values of any other
	 * class, including LinkedHashMap, are silently dropped. The demographics map holds only these
	 * three kinds.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static JSONObject parseDict(Map<String, Object> dict) throws JSONException {
		JSONObject  jsonObject = new JSONObject();
		for(String key : dict.keySet()) {
			Object object = dict.get(key);
			System.out.println(object.getClass().getName());
			if (object.getClass().equals(String.class)) {
				jsonObject.put(key, object);
			} else if (object.getClass().equals(HashMap.class)) {
				jsonObject.put(key, parseDict((HashMap) object));
			} else if (object.getClass().equals(HashMap[].class)) {
				HashMap[] realObject = (HashMap[])object;
				JSONArray array = new JSONArray();
				for(int i=0;i< realObject.length;i++) {
					array.put(parseDict(realObject[i]));
				}
				jsonObject.put(key, array);
			}
		}
		return jsonObject;
	}
	
	/**
	 * Each call starts a new transporter thread for "Monitor", then rebuilds the metric map.
	 * taskData must hold a "metrics" list.
	 */
	public static void startMonitoring(Map<String,String> settings, Map<String, Object> taskData) {
		TTDataTransporter dataTransporter = new TTDataTransporter(settings, "Monitor");
		new Thread(dataTransporter).start();		
		ArrayList <LinkedHashMap<String, String>> metrics = (ArrayList <LinkedHashMap<String, String>>)taskData.get("metrics");
		parseMetrics(metrics);
		isMonitoring = true;
	}
	
	/**
	 * Only lowers the flag. The metric map stays in place until the next start replaces it.
	 */
	public static void stopMonitoring() {
		if(isMonitoring){
			isMonitoring = false;
		}
	}
	/**
	 * Returns an empty collection when not monitoring or when no metric map exists. Otherwise,
	 * demographics JSON (when queued) comes first, then one fragment per due metric. A metric is
	 * due when the milliseconds since its lastPush reach its sampleRate. For example, with a rate
	 * of 1000 it is sent 1200 ms after the last push and skipped at 800 ms.
	 */
	public static Collection<String> getMonitoringData() {
		synchronized(s_monitoringLock){
		Collection<String> monitorData = new ArrayList<String>();
		if(isMonitoring){
			if(metricDictionary == null){
				return monitorData;
			}
			if(pushDemographics){
				// Cleared before the build, so a JSON failure does not cause demographics to be
				// resent on later polls.
				pushDemographics = false;
				Map<String,Object> dict = getDemographics();
				try{
				JSONObject jsonObject = parseDict(dict);
				monitorData.add(jsonObject.toString());
				} catch(JSONException ex){
					TTLog.log("Exception received from getMonitoringData method: ", ex);
				}
			}
			for(String key : metricDictionary.keySet()){
				TTMetricMonitorBase metric = metricDictionary.get(key);
				if(((System.currentTimeMillis() - metric.lastPush) >= (metric.sampleRate))){
					// Resetting lastPush to now starts the next interval from this poll.
					metric.lastPush = System.currentTimeMillis();
					
					// Each metric is sent as a preformatted JSON fragment
					String data = new String("{ \"" + key + "\" : \"" + metric.getMetricData() + "\" }");
					monitorData.add(data);
				}
			}
		}
		return monitorData;
		}
	}
	
	/**
	 * Rebuilds the map under the same lock as polling, so a poll sees either the old map or the
	 * complete new one.
	 */
	private static void parseMetrics(ArrayList <LinkedHashMap<String, String>> metrics){
		synchronized(s_monitoringLock){
		metricDictionary = new HashMap<String,TTMetricMonitorBase>();
		for(LinkedHashMap<String, String> metric:metrics){
			String name = metric.get("metric");
			double sampleRate = Double.parseDouble(metric.get("sampleRate"));
			initMetricObject(name, sampleRate);
		}
		}
	}
	
	/**
	 * Six names are recognised in any case; other names are ignored. The monitor is stored under
	 * the name as given, so a repeated name replaces the earlier monitor.
	 */
	private static void initMetricObject(String name, double sampleRate){
		TTMetricMonitorBase monitor;
		
		if(name.equalsIgnoreCase("MobileBattery")){
			monitor = new TTBatteryMonitor(sampleRate);
		} else if(name.equalsIgnoreCase("MobileCPU")){
			monitor = new TTCPUMonitor(sampleRate);
		} else if(name.equalsIgnoreCase("MobileMemory")){
			monitor = new TTMemoryMonitor(sampleRate);
		} else if(name.equalsIgnoreCase("MobileLocation")){
			monitor = new TTLocationMonitor(sampleRate);
		} else if(name.equalsIgnoreCase("MobileNetworkBytesRecvd")){			
			monitor = new TTNetworkBytesRecvdMonitor(sampleRate);
		} else if(name.equalsIgnoreCase("MobileNetworkBytesSent")){
			monitor = new TTNetworkBytesSentMonitor(sampleRate);
		} else{
			return;
		}
		
		metricDictionary.put(name, monitor);
	}	
		
}
