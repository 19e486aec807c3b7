package com.google.ads;

import android.location.Location;

/**
 * Stand-in for the ad service's request; no ad is fetched.
 */
public class AdRequest {

	public static final String TEST_EMULATOR = "emulator";

	public void addTestDevice(String device) {
	}

	public void setLocation(Location location) {
	}
}
