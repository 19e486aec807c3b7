package com.google.ads;

/**
 * Stand-in for the ad service's banner size (this app uses the 320 x 50 dp banner).
 */
public class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	final int width, height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
