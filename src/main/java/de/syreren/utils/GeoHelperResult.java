/*
 * Holds the status and optional location from GeoHelper.getLocation, where the status is "ok",
 * "failed" or "disabled".
 */
package de.syreren.utils;

import android.location.Location;

public class GeoHelperResult {
	private String result;
	private Location location;
	public GeoHelperResult(String res, String provider, Location loc)
	{
		location = loc;
		result = res;
	}
	
	public String getResult() { return result; }
	public Location getLocation() { return location; }
}
