/*
 * Samples the device position as a "latitude, longitude" string for the metric monitors. The
 * constructor starts location updates only when the GPS provider is enabled, and registration is
 * posted to the UI thread. The last known fix and every later callback overwrite m_location, and
 * getMetricData formats whatever is stored. With a sample rate of -1, updates stop after the first
 * fix arrives.
 */
package com.dalnonex.android.touchtest.monitoring;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestCache;
import com.dalnonex.android.touchtest.TouchTestHelper;

public class TTLocationMonitor extends TTMetricMonitorBase implements LocationListener
{
	private LocationManager m_locationManager;
	private Location m_location;

	public TTLocationMonitor (double rate)
	{
		super (rate);

		Activity activity = TouchTestCache.getInstance ().getActivity ();
		m_locationManager = (LocationManager)activity.getSystemService (Context.LOCATION_SERVICE);

		// getting GPS status
		boolean isLocationProviderEnabled = m_locationManager.isProviderEnabled (LocationManager.GPS_PROVIDER);

		// only request location updates when GPS is enabled
		if (isLocationProviderEnabled)
		{
			try
			{
				startLocationUpdates (this);
			}
			catch (Exception ex)
			{
				// A failure to start updates is logged and swallowed, so the monitor still exists
				// but m_location stays null and samples are empty strings.
				TTLog.log ("Exception received from TTLocationMonitor constructor. ", ex);
			}
		}
	}

	private void startLocationUpdates (final LocationListener locationListener) throws Exception
	{
		// requestLocationUpdates without a Looper argument delivers callbacks on the calling
		// thread's Looper, which the UI thread has.
		TouchTestHelper.runOnUiThread (new Runnable ()
		{
			@Override
			public void run ()
			{
				Criteria criteria = new Criteria ();
				// An empty Criteria sets no requirements, and passing false lets a disabled
				// provider be chosen, even though only GPS was checked before this call.
				String provider = m_locationManager.getBestProvider (criteria, false);
				m_location = m_locationManager.getLastKnownLocation (provider);

				// Asks for updates at least 500 ms apart and only after at least 100 m of
				// movement.
				m_locationManager.requestLocationUpdates (provider, 500, 100, locationListener);
			}
		});
	}

	public Location getLocation ()
	{
		return m_location;
	}

	@Override
	public String getMetricData ()
	{
		if (m_location == null)
			return "";

		String latitude = String.valueOf (m_location.getLatitude ());
		String longitude = String.valueOf (m_location.getLongitude ());

		// For a fix at 37.5, -122.25 this gives "37.5, -122.25".
		return new String (latitude + ", " + longitude);
	}

	@Override
	public void onLocationChanged (Location location)
	{
		m_location = location;
		// With the monitor disabled (-1), one fix is kept and further updates are cancelled.
		if (sampleRate == -1)
			m_locationManager.removeUpdates (this);
	}

	@Override
	public void onProviderDisabled (String provider)
	{
	}

	@Override
	public void onProviderEnabled (String provider)
	{
	}

	@Override
	public void onStatusChanged (String provider, int status, Bundle extras)
	{
	}
}
