/*
 * Tells whether the device declares the Bluetooth LE system feature to the package manager.
 */
package com.pellalia.blen.le;

import android.content.Context;
import android.content.pm.PackageManager;

public class BleUtil {

	public static boolean isBLESupported(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
}
