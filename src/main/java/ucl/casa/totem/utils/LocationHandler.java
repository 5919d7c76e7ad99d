/*
 * Keeps one shared location record with latitude, longitude and altitude. Enabling it seeds the
 * coordinates from the last known GPS fix, or the network fix if GPS has none, then registers for
 * GPS updates. Each update then overwrites the stored values. Disabling it unregisters the
 * listener. The getters report any coordinate still at 0.0 as null.
 */
package ucl.casa.totem.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import ucl.casa.totem.TotemApplication;

/**
 * This class implements a singleton class used for handling user's location data.
 *
 */
public class LocationHandler implements LocationListener{
	private static LocationHandler instance;
	private double latitude;
	private double longitude;
	private double altitude;
	private boolean active;
	
	
	/**
	 * Built on the first call; every later caller gets that same instance and its stored
	 * coordinates.
	 */
	public static LocationHandler getInstance(){
		if (instance==null) instance = new LocationHandler();
		return instance;
	}
	
	public Double getLatitude(){
			// A stored 0.0 counts as no reading, so a fix exactly on the equator also returns
			// null.
			return latitude != 0.0 ? new Double(latitude) : null;
	}
	
	public Double getLongitude(){
			return longitude != 0.0 ? new Double(longitude) : null;
	}
	
	public Double getAltitude(){
		// Altitude is set only by onLocationChanged, so it stays null after seeding until a live
		// update arrives.
		return altitude != 0.0 ? new Double(altitude) : null;
	}
	
	public boolean isActive(){
		return active;
	}
	
	public void setActive(boolean isEnabled){
		Context context = TotemApplication.getInstance().getApplicationContext();
		if (isEnabled){
			// Checking active first means repeated enable calls register the listener only once.
			if (active == false){
				LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
				Location locationGPS = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				//If we have GPS information use them otherwise rely on cell info
				if (locationGPS != null){
					latitude = locationGPS.getLatitude();
					longitude = locationGPS.getLongitude();
				}
				else{
					Location locationNET =lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (locationNET != null){
						latitude = locationNET.getLatitude();
						longitude = locationNET.getLongitude();
					}
				}
				// A minimum time and distance of 0 asks for every GPS update.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			}
		}
		else{
			// Updates are removed only if they were registered, which matches the guard on
			// enabling.
			if (active == true){
				LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
				lm.removeUpdates(this);
			}
		}
		active = isEnabled;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		latitude = location.getLatitude();
    	longitude = location.getLongitude();
    	altitude = location.getAltitude();
    	if (TotemApplication.DEBUG){
    		String provider = location.getProvider();
	    	System.out.println("Lat, Long "+latitude+", "+longitude);
    		System.out.println("Altitude "+altitude);
			System.out.println("Provider "+provider);
		}
	}
	
	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
