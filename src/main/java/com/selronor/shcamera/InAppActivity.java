package com.selronor.shcamera;

/**
 * Billing stand-in: in-app purchase is not rebuilt here. It holds only the flag that SService's
 * snapshot reads; it starts false (unpaid) and nothing in the app sets it.
 */
public class InAppActivity {
	/**
	 * Device.newProcess sets this back to false before each test, as at a fresh start.
	 */
	public static boolean mWatermarkUpgrade = false;
}
